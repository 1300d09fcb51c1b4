/*
 * Suppresses the Monster Pot block's client-side animateTick effects for a pot that
 * HandsOnDelightClient reports as shown while it holds food, leaving every other pot's effects as
 * they are.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the Monster Pot block's animate tick while the pot is shown and holds food.
 */
@Pseudo
@Mixin(MonsterPotBlock.class)
abstract class MonsterPotQuietMixin {

    @Inject(method = "animateTick", at = @At("HEAD"), cancellable = true)
    private void handson$quietWhileShown(BlockState state, Level level, BlockPos pos, RandomSource random, CallbackInfo callback) {
        // All three checks must pass: the position is shown, its block entity is a KitchenPot,
        // which Monster Pot entities are through MonsterPotMixin, and PotLogic finds food in it;
        // otherwise the original effects run.
        if (HandsOnDelightClient.isShown(pos) && level.getBlockEntity(pos) instanceof KitchenPot pot && PotLogic.hasFood(pot)) {
            callback.cancel();
        }
    }
}

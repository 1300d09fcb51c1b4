/*
 * Cancels the alchemist pot block's animateTick when HandsOnDelightClient reports the position as
 * shown, the block entity there is a KitchenPot, and PotLogic reports food in it; in every other
 * case the block's own effects run unchanged.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.chenjdy.farmers_spell.block.AlchemistPotBlock;
import com.galtaria.handson_delight.client.HandsOnDelightClient;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Silences the alchemist pot block's animateTick while the pot is shown and
 * has food in it.
 */
@Pseudo
@Mixin(AlchemistPotBlock.class)
abstract class AlchemistPotQuietMixin {

    @Inject(method = "animateTick", at = @At("HEAD"), cancellable = true)
    private void handson$quietWhileShown(BlockState state, Level level, BlockPos pos, RandomSource random, CallbackInfo callback) {
        // Short-circuiting means the block entity is fetched only for shown positions, and a block
        // entity that is not a KitchenPot leaves the tick alone.
        if (HandsOnDelightClient.isShown(pos) && level.getBlockEntity(pos) instanceof KitchenPot pot && PotLogic.hasFood(pot)) {
            callback.cancel();
        }
    }
}

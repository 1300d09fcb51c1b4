/*
 * Cancels the copper pot block's client-side ambient effects for a position while
 * HandsOnDelightClient shows that pot's contents and the pot still holds food.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;
import com.sammy.minersdelight.content.block.copper_pot.CopperPotBlock;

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
 * Stops the copper pot's ambient block effects while its contents are shown
 * and it holds food.
 */
@Pseudo
@Mixin(CopperPotBlock.class)
abstract class CopperPotQuietMixin {

    @Inject(method = "animateTick", at = @At("HEAD"), cancellable = true)
    private void handson$quietWhileShown(BlockState state, Level level, BlockPos pos,
                                         RandomSource random, CallbackInfo ci) {
        // The checks short-circuit in order. The display check comes first, and the block entity
        // must be a KitchenPot before PotLogic is asked whether it holds food. When any check
        // fails, animateTick runs as normal.
        if (HandsOnDelightClient.isShown(pos) && level.getBlockEntity(pos) instanceof KitchenPot pot
                && PotLogic.hasFood(pot)) ci.cancel();
    }
}

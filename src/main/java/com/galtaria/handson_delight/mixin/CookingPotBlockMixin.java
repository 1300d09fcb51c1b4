/*
 * Cancels the cooking pot block's animateTick particles only when three things hold: the position
 * is shown, the block entity there is a KitchenPot, and PotLogic reports that it holds food. A
 * shown pot that is empty keeps its normal particles.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import vectorwing.farmersdelight.common.block.CookingPotBlock;

/** Stops the block's particles while the station is shown and the pot holds food. */
@Mixin(CookingPotBlock.class)
abstract class CookingPotBlockMixin {

    @Inject(method = "animateTick", at = @At("HEAD"), cancellable = true)
    private void handson$quietWhileShown(BlockState state, Level level, BlockPos pos, RandomSource random, CallbackInfo callback) {
        // The tests short-circuit from left to right, so the block entity is looked up only at
        // shown positions. A missing or foreign block entity fails the instanceof, and the
        // particles play.
        if (HandsOnDelightClient.isShown(pos) && level.getBlockEntity(pos) instanceof KitchenPot pot && PotLogic.hasFood(pot))
            callback.cancel();
    }
}

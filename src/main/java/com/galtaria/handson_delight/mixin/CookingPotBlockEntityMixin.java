/*
 * Cancels the cooking pot block entity's static animationTick at its head whenever
 * HandsOnDelightClient reports the pot's position as shown.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;

/** Stops the pot's animation tick while its station is shown. */
@Mixin(value = CookingPotBlockEntity.class, remap = false)
abstract class CookingPotBlockEntityMixin {

    /**
     * Cancelling at HEAD skips the whole tick, so no part of it runs. remap = false on the class
     * keeps animationTick under its mod name.
     */
    @Inject(method = "animationTick", at = @At("HEAD"), cancellable = true)
    private static void handson$quietWhileShown(Level level, BlockPos pos, BlockState state, CookingPotBlockEntity pot, CallbackInfo callback) {
        if (HandsOnDelightClient.isShown(pos)) callback.cancel();
    }
}

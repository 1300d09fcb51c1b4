/*
 * Cancels addSmokeParticles at its head whenever HandsOnDelightClient reports the stove's position
 * as shown, so no smoke appears over the shown stove.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import vectorwing.farmersdelight.common.block.entity.StoveBlockEntity;

/**
 * Keeps the stove's smoke particles off while it is shown.
 */
@Mixin(value = StoveBlockEntity.class, remap = false)
abstract class StoveSmokeMixin {
    @Inject(method = "addSmokeParticles", at = @At("HEAD"), cancellable = true)
    private void handson$quietWhileShown(CallbackInfo callback) {
        // Keyed by block position; any stove not shown makes its smoke as before.
        if (HandsOnDelightClient.isShown(((StoveBlockEntity) (Object) this).getBlockPos())) {
            callback.cancel();
        }
    }
}

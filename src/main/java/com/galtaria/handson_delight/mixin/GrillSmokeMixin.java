/*
 * Cancels the grill block entity's addParticles at its start while HandsOnDelightClient reports
 * the entity's position as shown. Grills elsewhere spawn particles normally.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the grill's own particles while the client is showing it.
 */
@Pseudo
@Mixin(targets = "com.mao.barbequesdelight.content.block.GrillBlockEntity", remap = false)
abstract class GrillSmokeMixin {
    @Inject(method = "addParticles", at = @At("HEAD"), cancellable = true)
    private void handson$quietWhileShown(CallbackInfo callback) {
        // The position comes from the block entity itself, reached by casting this through Object
        // because the mixin class is not itself typed as one.
        if (HandsOnDelightClient.isShown(((BlockEntity) (Object) this).getBlockPos())) {
            callback.cancel();
        }
    }
}

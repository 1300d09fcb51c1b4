/*
 * Cancels the grill block's animateTick at its start whenever HandsOnDelightClient reports that
 * block's position as shown. The grill's own client-side effects therefore do not play there,
 * while grills at other positions animate as usual.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the grill's own animation ticks while the client is showing it. */
@Pseudo
@Mixin(targets = "com.mao.barbequesdelight.content.block.GrillBlock", remap = false)
abstract class GrillSizzleMixin {
    @Inject(method = "animateTick", at = @At("HEAD"), cancellable = true)
    private void handson$quietWhileShown(BlockState state, Level level, BlockPos pos, RandomSource random, CallbackInfo callback) {
        // The check runs on every call, so effects come back as soon as the position stops being
        // shown.
        if (HandsOnDelightClient.isShown(pos)) {
            callback.cancel();
        }
    }
}

/*
 * Three render hooks consult the focus controller each frame. During focus, the field of view is
 * passed through controller.fov and the block outline is suppressed. The held item is skipped
 * whenever the controller reports the hand gone.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.focus.FocusController;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renderer adjustments during a focus session: the focus field of view, no block outline, and
 * no held item when the hand is gone.
 */
@Mixin(GameRenderer.class)
abstract class GameRendererMixin {
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void diegesis$focusFov(Camera camera, float partialTick, boolean useFovSetting,
            CallbackInfoReturnable<Double> callback) {
        FocusController controller = FocusController.get();
        // Only calls that use the FOV setting are changed; calls with useFovSetting false keep the
        // vanilla value.
        if (useFovSetting && controller.isActive()) {
            // The controller is given the vanilla result to build on.
            callback.setReturnValue(controller.fov(callback.getReturnValue()));
        }
    }

    /** No block outline while at a station. */
    @Inject(method = "shouldRenderBlockOutline", at = @At("HEAD"), cancellable = true)
    private void diegesis$noOutlineAtStation(CallbackInfoReturnable<Boolean> callback) {
        // Answered at HEAD, so vanilla's own outline checks never run during focus.
        if (FocusController.get().isActive()) callback.setReturnValue(false);
    }

    /** Skips drawing the held item while the focus controller reports the hand as gone. */
    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void diegesis$noHandAtStation(Camera camera, float partialTick, Matrix4f projection,
            CallbackInfo callback) {
        // Checks isHandGone alone, without isActive.
        if (FocusController.get().isHandGone()) callback.cancel();
    }
}

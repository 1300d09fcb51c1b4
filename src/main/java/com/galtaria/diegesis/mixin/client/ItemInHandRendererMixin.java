/*
 * Lowers and then hides the first-person hands during focus. After each tick, both hand heights
 * are capped at one minus the controller's away share. Once the hand counts as gone, hand
 * rendering is cancelled outright.
 */
package com.galtaria.diegesis.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galtaria.diegesis.impl.client.focus.FocusController;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At a station the hands are lowered: the vanilla hand heights are capped by the share the focus
 * controller still shows.
 */
@Mixin(ItemInHandRenderer.class)
abstract class ItemInHandRendererMixin {

    @Shadow
    private float mainHandHeight;

    @Shadow
    private float offHandHeight;

    @Inject(method = "tick", at = @At("TAIL"))
    private void diegesis$handsAwayAtStation(CallbackInfo ci) {
        // For example, handAway 0.25 caps both heights at 0.75 and handAway 1 caps them at 0,
        // while handAway 0 gives a cap of 1.
        float shown = 1.0F - FocusController.get().handAway();
        // Because this runs at TAIL, the cap overrides whatever vanilla set during this tick, and
        // min can only lower a height.
        mainHandHeight = Math.min(mainHandHeight, shown);
        offHandHeight = Math.min(offHandHeight, shown);
    }

    /**
     * Once the hand is gone, the hands are not rendered at all. Optional, so a missing target does not fail.
     */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true, require = 0)
    private void diegesis$noHandsAtStation(float frameInterp, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                           LocalPlayer player, int lightCoords, CallbackInfo ci) {
        if (FocusController.get().isHandGone()) {
            ci.cancel();
        }
    }
}

/*
 * Draws vanilla's camera overlays on demand at the very start of the GUI render. The
 * private overlay method is called directly with the same graphics and delta tracker, so the
 * overlays come before anything else vanilla draws in that pass.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.focus.FocusController;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the vanilla camera overlays at the start of the GUI pass whenever the focus controller asks for them.
 */
@Mixin(Gui.class)
abstract class GuiCameraOverlaysMixin {

    /**
     * The empty body is a placeholder; Mixin binds calls here to the real private method of Gui.
     */
    @Shadow
    private void renderCameraOverlays(GuiGraphics graphics, DeltaTracker deltaTracker) {
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void diegesis$cameraOverlays(GuiGraphics graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (FocusController.get().drawsCameraOverlays()) {
            renderCameraOverlays(graphics, deltaTracker);
        }
    }
}

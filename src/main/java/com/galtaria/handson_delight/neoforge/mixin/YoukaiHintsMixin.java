/*
 * Cancels the render method of two overlay classes at its start whenever
 * HandsOnConfig.youkaiHints() is false, so neither overlay draws. When the option is true,
 * rendering goes ahead unchanged.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.HandsOnConfig;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Youkai's Feasts' hint and tile info overlays when the config turns them off.
 */
@Pseudo
@Mixin(targets = {
    "dev.xkmc.youkaishomecoming.content.pot.overlay.HintOverlay",
    "dev.xkmc.youkaishomecoming.content.pot.overlay.TileInfoDisplay"
}, remap = false)
@SuppressWarnings("target")
abstract class YoukaiHintsMixin {

    // The config is read on each render call, so a change takes effect at the overlay's next
    // render; both targets need a render method taking these parameters.
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void handson$hideHints(GuiGraphics graphics, DeltaTracker delta, CallbackInfo callback) {
        if (!HandsOnConfig.youkaiHints()) callback.cancel();
    }
}

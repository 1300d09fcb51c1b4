/*
 * Measures what the GUI draws for HudSlide: every quad GuiGraphics puts on screen, textured
 * (innerBlit) or filled (fill), and every line of text (drawString, from where it starts to where
 * it ends, one line high), is handed to HudSlide.include with the pose it is drawn under, so each
 * HUD element between HudSlide.begin and end gets the box it slides out of view by.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.hud.HudSlide;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands each quad and line of text the GUI draws to {@link HudSlide#include}. */
@Mixin(GuiGraphics.class)
abstract class GuiGraphicsMixin {
    @Shadow
    public abstract PoseStack pose();

    @Inject(method = "innerBlit(Lnet/minecraft/resources/ResourceLocation;IIIIIFFFF)V", at = @At("HEAD"))
    private void diegesis$blit(ResourceLocation texture, int x0, int x1, int y0, int y1, int z,
            float u0, float u1, float v0, float v1, CallbackInfo callback) {
        HudSlide.include(pose().last().pose(), x0, y0, x1, y1);
    }

    @Inject(method = "innerBlit(Lnet/minecraft/resources/ResourceLocation;IIIIIFFFFFFFF)V", at = @At("HEAD"))
    private void diegesis$tintedBlit(ResourceLocation texture, int x0, int x1, int y0, int y1, int z,
            float u0, float u1, float v0, float v1, float red, float green, float blue, float alpha,
            CallbackInfo callback) {
        HudSlide.include(pose().last().pose(), x0, y0, x1, y1);
    }

    @Inject(method = "fill(Lnet/minecraft/client/renderer/RenderType;IIIIII)V", at = @At("HEAD"))
    private void diegesis$fill(RenderType type, int x0, int y0, int x1, int y1, int z, int color,
            CallbackInfo callback) {
        HudSlide.include(pose().last().pose(), x0, y0, x1, y1);
    }

    /** drawString returns where the text ends. */
    @Inject(method = "drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)I", at = @At("RETURN"))
    private void diegesis$text(Font font, String text, int x, int y, int color, boolean shadow,
            CallbackInfoReturnable<Integer> callback) {
        HudSlide.include(pose().last().pose(), x, y, callback.getReturnValue(), y + font.lineHeight);
    }

    @Inject(method = "drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)I",
            at = @At("RETURN"))
    private void diegesis$textLine(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow,
            CallbackInfoReturnable<Integer> callback) {
        HudSlide.include(pose().last().pose(), x, y, callback.getReturnValue(), y + font.lineHeight);
    }
}

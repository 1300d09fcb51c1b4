/*
 * Wraps chat rendering in HudSlide begin and end calls so the chat moves with the HUD, and skips
 * drawing it entirely during a focus session that hides chat once the slide has finished. A flag
 * set at the start of render tells the end hook whether begin was called.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.hud.HudSlide;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The chat slides with the rest of the HUD through {@link HudSlide}. During a focus session whose
 * options hide the chat, it is not drawn at all once the slide has finished.
 */
@Mixin(ChatComponent.class)
abstract class ChatComponentMixin {
    /**
     * Set at HEAD and read at RETURN, so end is called only after a matching begin.
     */
    @Unique
    private boolean diegesis$slides;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void diegesis$hideChat(GuiGraphics graphics, int ticks, int mouseX, int mouseY, boolean focused,
            CallbackInfo callback) {
        FocusController controller = FocusController.get();
        if (controller.isActive() && controller.options().hideChat() && HudSlide.gone()) {
            callback.cancel();
            return;
        }
        // Outside a focus session the chat always slides; during one it slides only when the
        // options hide it, and otherwise it stays in place.
        diegesis$slides = !controller.isActive() || controller.options().hideChat();
        if (diegesis$slides) HudSlide.begin("chat", graphics);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void diegesis$chatDrawn(GuiGraphics graphics, int ticks, int mouseX, int mouseY, boolean focused,
            CallbackInfo callback) {
        if (diegesis$slides) HudSlide.end(graphics);
    }
}

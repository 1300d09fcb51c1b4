// Stand-in for Minecraft's ChatComponent: a mixin target; it draws nothing here.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** The chat on the HUD. */
public class ChatComponent {
    /** Draws the chat for one frame; a draw call does nothing here. */
    public void render(GuiGraphics graphics, int tickCount, int mouseX, int mouseY, boolean focused) {
    }
}

// Stand-in for Minecraft's Gui: a mixin target; it draws nothing here.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** The in-game HUD. */
public class Gui {
    /** Draws the HUD for one frame; a draw call does nothing here. */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
    }

    private void renderCameraOverlays(GuiGraphics graphics, DeltaTracker deltaTracker) {
    }
}

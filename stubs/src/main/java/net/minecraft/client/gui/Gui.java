// Stand-in for Minecraft's Gui: a mixin target; it draws the HUD elements Fabric API keeps.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;

/** The in-game HUD. */
public class Gui {
    /** Draws the HUD for one frame: Fabric API's hook draws its elements in their order. */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        HudElementRegistry.render(graphics, deltaTracker);
    }

    private void renderCameraOverlays(GuiGraphics graphics, DeltaTracker deltaTracker) {
    }
}

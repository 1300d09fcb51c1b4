// Stand-in for Fabric API's HudElement: only what this project calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

/** One part of the HUD, drawn each frame. */
@FunctionalInterface
public interface HudElement {
    void extractRenderState(GuiGraphics graphics, DeltaTracker delta);
}

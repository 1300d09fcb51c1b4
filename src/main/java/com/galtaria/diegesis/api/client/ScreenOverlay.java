/*
 * A layer drawn over the station's screen that also receives the mouse input there. An
 * implementation must supply render. Clicks, scrolling and closing have defaults, so an overlay
 * overrides only the input it cares about.
 */
package com.galtaria.diegesis.api.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A layer drawn over the station's screen, shown through {@link StationView#showOverlay}.
 */
public interface ScreenOverlay {

    /**
     * Draw this frame. {@code partialTick} blends between ticks for motion.
     */
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /**
     * A click on the overlay; consumed by default.
     */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Returning true means an overlay that does not override this method consumes every click
        // on it.
        return true;
    }

    /** Scrolling over the overlay. */
    default void mouseScrolled(double mouseX, double mouseY, double amount) {
    }

    /** Called when the overlay is closed. */
    default void onClosed() {
    }
}

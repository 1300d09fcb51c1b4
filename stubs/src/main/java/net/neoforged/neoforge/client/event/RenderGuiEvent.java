// Stand-in for NeoForge's RenderGuiEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics graphics;

    protected RenderGuiEvent(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    public GuiGraphics getGuiGraphics() {
        return graphics;
    }

    /** Posted once the whole HUD is drawn. */
    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics graphics) {
            super(graphics);
        }
    }

    /** Posted before the HUD is drawn. */
    public static class Pre extends RenderGuiEvent {
        public Pre(GuiGraphics graphics) {
            super(graphics);
        }
    }
}

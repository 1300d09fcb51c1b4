// Stand-in for NeoForge's RenderGuiLayerEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    private final ResourceLocation name;
    private final GuiGraphics graphics;

    protected RenderGuiLayerEvent(ResourceLocation name, GuiGraphics graphics) {
        this.name = name;
        this.graphics = graphics;
    }

    /** The id of the HUD layer. */
    public ResourceLocation getName() {
        return name;
    }

    public GuiGraphics getGuiGraphics() {
        return graphics;
    }

    /** Posted before a layer is drawn; cancelling it skips the layer. */
    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(ResourceLocation name, GuiGraphics graphics) {
            super(name, graphics);
        }
    }

    /** Posted after a layer is drawn. */
    public static class Post extends RenderGuiLayerEvent {
        public Post(ResourceLocation name, GuiGraphics graphics) {
            super(name, graphics);
        }
    }
}

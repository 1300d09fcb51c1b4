// Stand-in for Fabric API's HudElementRegistry: only what this project calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** The HUD parts by id, in the order the game's Gui draws them: the game's layers first, each a vanilla element. */
public final class HudElementRegistry {
    private static final Map<ResourceLocation, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        Gui.LAYERS.forEach((id, layer) -> ELEMENTS.put(id, layer::accept));
    }

    private HudElementRegistry() {}

    /** Puts {@code replacer}'s result in place of the element under {@code id}, which it receives. */
    public static void replaceElement(ResourceLocation id, Function<HudElement, HudElement> replacer) {
        ELEMENTS.put(id, replacer.apply(ELEMENTS.getOrDefault(id, (graphics, delta) -> {})));
    }

    /** The host's: Fabric API's hook into the game's Gui draws every element, in order, each frame. */
    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        ELEMENTS.values().forEach(element -> element.extractRenderState(graphics, delta));
    }
}

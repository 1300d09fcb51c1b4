// Stand-in for Fabric API's HudElementRegistry: only what this project calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The HUD parts by id, in the order the game's Gui draws them. The vanilla ones draw what the game
 * draws for a player with full health and food, no armour, experience or effects: the crosshair,
 * the hotbar, the hearts, the food and the experience bar; the others draw nothing.
 */
public final class HudElementRegistry {
    private static final Map<ResourceLocation, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        ELEMENTS.put(VanillaHudElements.CROSSHAIR, (graphics, delta) ->
                graphics.blitSprite(sprite("crosshair"), (graphics.guiWidth() - 15) / 2, (graphics.guiHeight() - 15) / 2, 15, 15));
        ELEMENTS.put(VanillaHudElements.HOTBAR, (graphics, delta) ->
                graphics.blitSprite(sprite("hotbar"), graphics.guiWidth() / 2 - 91, graphics.guiHeight() - 22, 182, 22));
        ELEMENTS.put(VanillaHudElements.ARMOR_BAR, (graphics, delta) -> {});
        ELEMENTS.put(VanillaHudElements.HEALTH_BAR, (graphics, delta) -> row(graphics, "heart/full", graphics.guiWidth() / 2 - 91, 8));
        ELEMENTS.put(VanillaHudElements.FOOD_BAR, (graphics, delta) -> row(graphics, "food_full", graphics.guiWidth() / 2 + 82, -8));
        ELEMENTS.put(VanillaHudElements.AIR_BAR, (graphics, delta) -> {});
        ELEMENTS.put(VanillaHudElements.MOUNT_HEALTH, (graphics, delta) -> {});
        ELEMENTS.put(VanillaHudElements.INFO_BAR, (graphics, delta) ->
                graphics.blitSprite(sprite("experience_bar_background"), graphics.guiWidth() / 2 - 91, graphics.guiHeight() - 29, 182, 5));
        for (ResourceLocation id : new ResourceLocation[] {VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.MOB_EFFECTS, VanillaHudElements.SCOREBOARD, VanillaHudElements.BOSS_BAR}) {
            ELEMENTS.put(id, (graphics, delta) -> {});
        }
    }

    private HudElementRegistry() {}

    private static ResourceLocation sprite(String name) {
        return ResourceLocation.withDefaultNamespace("hud/" + name);
    }

    /** Ten 9 pixel icons above the experience bar, from x, each {@code step} further on. */
    private static void row(GuiGraphics graphics, String name, int x, int step) {
        for (int i = 0; i < 10; i++) graphics.blitSprite(sprite(name), x + i * step, graphics.guiHeight() - 39, 9, 9);
    }

    /** Puts {@code replacer}'s result in place of the element under {@code id}, which it receives. */
    public static void replaceElement(ResourceLocation id, Function<HudElement, HudElement> replacer) {
        ELEMENTS.put(id, replacer.apply(ELEMENTS.getOrDefault(id, (graphics, delta) -> {})));
    }

    /** The host's: Fabric API's hook into the game's Gui draws every element, in order, each frame. */
    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        ELEMENTS.values().forEach(element -> element.extractRenderState(graphics, delta));
    }
}

// Stand-in for Minecraft's Gui: a mixin target; it draws the game's HUD layers, on Fabric as the HUD elements Fabric API keeps, on NeoForge between NeoForge's HUD events.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The in-game HUD. */
public class Gui {
    /**
     * The game's HUD layers by id, in the order it draws them: what it draws for a player with full
     * health and food, no armour, experience or effects: the crosshair, the hotbar, the hearts, the
     * food and the experience bar; the others draw nothing.
     */
    public static final Map<ResourceLocation, BiConsumer<GuiGraphics, DeltaTracker>> LAYERS = new LinkedHashMap<>();
    /** Whether NeoForge runs the game: its mods' metadata is on the class path. */
    private static final boolean NEOFORGE = ModList.get().size() > 0;

    static {
        LAYERS.put(id("crosshair"), (graphics, delta) ->
                graphics.blitSprite(sprite("crosshair"), (graphics.guiWidth() - 15) / 2, (graphics.guiHeight() - 15) / 2, 15, 15));
        LAYERS.put(id("hotbar"), (graphics, delta) ->
                graphics.blitSprite(sprite("hotbar"), graphics.guiWidth() / 2 - 91, graphics.guiHeight() - 22, 182, 22));
        LAYERS.put(id("armor_bar"), (graphics, delta) -> {});
        LAYERS.put(id("health_bar"), (graphics, delta) -> row(graphics, "heart/full", graphics.guiWidth() / 2 - 91, 8));
        LAYERS.put(id("food_bar"), (graphics, delta) -> row(graphics, "food_full", graphics.guiWidth() / 2 + 82, -8));
        LAYERS.put(id("air_bar"), (graphics, delta) -> {});
        LAYERS.put(id("mount_health"), (graphics, delta) -> {});
        LAYERS.put(id("info_bar"), (graphics, delta) ->
                graphics.blitSprite(sprite("experience_bar_background"), graphics.guiWidth() / 2 - 91, graphics.guiHeight() - 29, 182, 5));
        for (String path : new String[] {"experience_level", "held_item_tooltip", "mob_effects", "scoreboard", "boss_bar"}) {
            LAYERS.put(id(path), (graphics, delta) -> {});
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    private static ResourceLocation sprite(String name) {
        return id("hud/" + name);
    }

    /** Ten 9 pixel icons above the experience bar, from x, each {@code step} further on. */
    private static void row(GuiGraphics graphics, String name, int x, int step) {
        for (int i = 0; i < 10; i++) graphics.blitSprite(sprite(name), x + i * step, graphics.guiHeight() - 39, 9, 9);
    }

    /**
     * Draws the HUD for one frame. On Fabric, Fabric API's hook draws its elements in their order; on
     * NeoForge each layer is drawn between its layer events on NeoForge's bus (a cancelled Pre skips the
     * layer), and the whole HUD between the HUD's events.
     */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!NEOFORGE) {
            HudElementRegistry.render(graphics, deltaTracker);
            return;
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics));
        LAYERS.forEach((id, layer) -> {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(id, graphics)).isCanceled()) return;
            layer.accept(graphics, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(id, graphics));
        });
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }

    private void renderCameraOverlays(GuiGraphics graphics, DeltaTracker deltaTracker) {
    }
}

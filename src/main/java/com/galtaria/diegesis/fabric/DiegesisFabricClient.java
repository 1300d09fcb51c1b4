/*
 * Sets up the client side: the runtime, optional controller compatibility, networking, tick and
 * block-use hooks, a debug command, HUD wrapping, scene rendering, and scene model loading. For
 * scene models, a loading plugin asks SceneLibrary for the model ids on the loader's executor. It
 * registers each id as an extra block-state model and then publishes an immutable id-to-key map in
 * a volatile field, which FabricClientPlatform reads through sceneModel. For the HUD, listed
 * vanilla elements are wrapped so HudSlide can offset them under a shared key. While focus mode
 * hides the HUD, those elements are dropped once the slide reports them gone, and the crosshair is
 * dropped at once.
 */
package com.galtaria.diegesis.fabric;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.fabric.compat.ControlifyCompat;
import com.galtaria.diegesis.impl.client.DiegesisClientRuntime;
import com.galtaria.diegesis.impl.client.debug.DebugView;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.hud.HudSlide;
import com.galtaria.diegesis.impl.client.render.SceneRenderer;
import com.galtaria.diegesis.impl.client.scene.SceneLibrary;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.ExtraModelKey;
import net.fabricmc.fabric.api.client.model.loading.v1.PreparableModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.SimpleUnbakedExtraModel;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionResult;

public final class DiegesisFabricClient implements ClientModInitializer {

    /**
     * vanilla-element -> slide key handed to {@link HudSlide}; elements sharing a key share it.
     */
    private static final Map<ResourceLocation, String> SLIDING = Map.ofEntries(
            Map.entry(VanillaHudElements.HOTBAR, "hotbar"),
            Map.entry(VanillaHudElements.HEALTH_BAR, "health"),
            Map.entry(VanillaHudElements.ARMOR_BAR, "health"),
            Map.entry(VanillaHudElements.FOOD_BAR, "health"),
            Map.entry(VanillaHudElements.AIR_BAR, "health"),
            Map.entry(VanillaHudElements.MOUNT_HEALTH, "vehicle_health"),
            Map.entry(VanillaHudElements.INFO_BAR, "experience"),
            Map.entry(VanillaHudElements.EXPERIENCE_LEVEL, "experience_level"),
            Map.entry(VanillaHudElements.HELD_ITEM_TOOLTIP, "item_name"),
            Map.entry(VanillaHudElements.MOB_EFFECTS, "effects"),
            Map.entry(VanillaHudElements.SCOREBOARD, "scoreboard"),
            Map.entry(VanillaHudElements.BOSS_BAR, "boss"));

    /** Scene model keys, replaced by the model loading plugin on each model load. */
    private static volatile Map<ResourceLocation, ExtraModelKey<BakedModel>> sceneModels =
            Map.of();

    @Override
    public void onInitializeClient() {
        DiegesisClientRuntime.init();

        // Compat code runs only when that mod is present, so its classes are not touched
        // otherwise; catching Throwable also covers linkage errors, not only exceptions.
        if (FabricLoader.getInstance().isModLoaded("controlify")) {
            try {
                ControlifyCompat.init();
            } catch (Throwable t) {
                // Compat must never take the client down.
                DiegesisMod.LOGGER.warn(
                        "Disabling Controlify compatibility due to unexpected initialization error", t);
            }
        }

        FabricNetwork.registerClient();

        ClientTickEvents.END_CLIENT_TICK.register(client -> DiegesisClientRuntime.tick());

        // Client-side block use goes through the runtime first, in its own phase after the default one.
        ResourceLocation openStation = ResourceLocation.fromNamespaceAndPath("diegesis", "open_station");
        UseBlockCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, openStation);
        UseBlockCallback.EVENT.register(openStation, (player, level, hand, hit) -> {
            // Server-side calls and any player other than the local one pass untouched, so the
            // runtime only ever sees the client's own player.
            if (!level.isClientSide() || !(player instanceof LocalPlayer local)) {
                return InteractionResult.PASS;
            }
            InteractionResult result = DiegesisClientRuntime.onUseBlock(local, hand, hit);
            // A null from the runtime is treated as PASS, letting later listeners and vanilla
            // handling proceed.
            return result != null ? result : InteractionResult.PASS;
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("diegesis").then(
                        ClientCommands.literal("debug").executes(c -> {
                            DebugView.toggle();
                            // Brigadier takes the returned 1 as the command's success count.
                            return 1;
                        }))));

        registerHud();

        // Scenes are submitted with the world render pass.
        LevelRenderEvents.COLLECT_SUBMITS.register((LevelRenderContext context) -> {
            // The view and projection matrices come from the render context, while the live
            // camera object comes from the game renderer.
            SceneRenderer.render(
                context.poseStack(),
                context.positionMatrix(),
                context.projectionMatrix(),
                Minecraft.getInstance().gameRenderer.getMainCamera());
        });

        // SceneLibrary runs as a client resource reload listener under its own id, so scene data
        // is rebuilt on every resource reload.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                SceneLibrary.ID, SceneLibrary.INSTANCE);

        // Collect the models scenes need, then register each as an extra model and remember its key.
        PreparableModelLoadingPlugin.<Set<ResourceLocation>>register(
                (resourceManager, executor) -> CompletableFuture.supplyAsync(
                        () -> SceneLibrary.modelsToLoad(resourceManager), executor),
                (models, loadingContext) -> {
                    // A fresh map is built on each model load, so an id absent from the new set
                    // loses its key and sceneModel then returns null for it.
                    Map<ResourceLocation, ExtraModelKey<BakedModel>> keys = new HashMap<>();
                    for (ResourceLocation model : models) {
                        // The key's name supplier is the model id string, so each extra model is
                        // labelled by the id it was loaded from.
                        ExtraModelKey<BakedModel> key = ExtraModelKey.create(model::toString);
                        loadingContext.addModel(key, SimpleUnbakedExtraModel.blockStateModel(model));
                        keys.put(model, key);
                    }
                    // One volatile write of an immutable copy means readers see either the
                    // previous complete map or the new one, never a half-filled map.
                    sceneModels = Map.copyOf(keys);
                });
    }

    /**
     * Returns null for any id not collected in the most recent model load, including every id
     * before the first load finishes.
     */
    static ExtraModelKey<BakedModel> sceneModel(ResourceLocation id) {
        return sceneModels.get(id);
    }

    private static void registerHud() {
        // Each listed vanilla element is replaced by a wrapper that carries its slide key and
        // delegates to the original.
        SLIDING.forEach((id, key) -> HudElementRegistry.replaceElement(id, wrapped ->
                sliding(key, wrapped)));
        // The crosshair does not slide; it is skipped for as long as hides() is true.
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, original ->
                (graphics, delta) -> {
                    if (!hides()) original.extractRenderState(graphics, delta);
                });
    }

    private static HudElement sliding(String key, HudElement original) {
        return (graphics, delta) -> {
            // While hiding, the element keeps drawing through HudSlide until HudSlide.gone()
            // reports true, and only then is it skipped; when not hiding, it always draws.
            if (hides() && HudSlide.gone()) return;
            HudSlide.begin(key, graphics);
            // The finally block matches every begin with an end, even when the wrapped element
            // throws.
            try {
                original.extractRenderState(graphics, delta);
            } finally {
                HudSlide.end(graphics);
            }
        };
    }

    /**
     * The HUD is hidden only when focus is active and its current options ask for it.
     */
    private static boolean hides() {
        FocusController focus = FocusController.get();
        return focus.isActive() && focus.options().hideHud();
    }
}

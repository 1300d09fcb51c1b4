/*
 * Client-side facade. Registration calls for behaviors, scenes, models, item shapes, particles,
 * liquids, effects and child screens are forwarded to ClientRegistry or ItemShapes. Read-only
 * queries expose the FocusController's state, the focus screen, projection and the ClientStations
 * lookup, wrapping nullable results in Optional. tinted wraps a buffer source so every vertex is
 * color-multiplied; when the tint is translucent, cutout and solid layers are rerouted to the
 * translucent item sheet so the fade can show.
 */
package com.galtaria.diegesis.api.client;

import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.impl.client.ClientRegistry;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.diegesis.impl.client.debug.DebugView;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.focus.FocusScreen;
import com.galtaria.diegesis.impl.client.focus.Projector;
import com.galtaria.diegesis.impl.client.fx.LiquidRenderer;
import com.galtaria.diegesis.impl.client.mesh.ItemShapes;
import com.galtaria.diegesis.impl.client.render.KeptTypes;
import com.galtaria.diegesis.impl.client.render.SceneRenderer;
import com.galtaria.diegesis.impl.client.render.TintedConsumer;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2f;

/** Client entry point. */
public final class DiegesisClient {

    private DiegesisClient() {}

    /** Register presentation for a station type. */
    public static void registerBehavior(ResourceLocation station, StationBehavior.Factory factory) {
        ClientRegistry.registerBehavior(station, factory);
    }

    /** Register a scene under an id. */
    public static void registerScene(ResourceLocation id, SceneDefinition scene) {
        ClientRegistry.registerScene(id, scene);
    }

    /** Declare a custom model. */
    public static void registerModel(ResourceLocation model) {
        ClientRegistry.registerModel(model);
    }

    /** Show {@code item} as a generated shape wearing {@code texture} instead of its real model. */
    public static void registerItemShape(
            Item item, Function<ItemStack, MeshShape> shape, ResourceLocation texture) {
        ItemShapes.register(item, shape, texture);
    }

    /** Bind a particle id to its look. */
    public static void registerParticle(ResourceLocation id, ParticleStyle style) {
        ClientRegistry.registerParticle(id, style);
    }

    /** Describe how a fluid looks. */
    public static void registerLiquid(ResourceLocation fluid, LiquidLook look) {
        ClientRegistry.registerLiquid(fluid, look);
    }

    /** The color the given tank contents resolve to. */
    public static int liquidColor(TankContents contents) {
        // Resolves the full look for the contents through LiquidRenderer and keeps only its color.
        return LiquidRenderer.look(contents).color();
    }

    /** Handle one of a station's behavior-defined effects. */
    public static void registerEffect(ResourceLocation id, EffectHandler handler) {
        ClientRegistry.registerEffect(id, handler);
    }

    /** Toggle debug view directly. */
    public static void setDebugView(boolean debugView) {
        DebugView.set(debugView);
    }

    public static boolean isDebugView() {
        return DebugView.isOn();
    }

    /** Whether any station is focused right now — for HUD elements to step aside. */
    public static boolean isFocused() {
        return FocusController.get().isActive();
    }

    /** The focus controller's going-over progress. */
    public static float goingOver() {
        return FocusController.get().goingOver();
    }

    /** The focus controller's arrival progress. */
    public static float arrival() {
        return FocusController.get().arrival();
    }

    /**
     * Leave the station's screen open when another screen matching
     * {@code test} opens over it.
     */
    public static void registerChildScreen(Predicate<Screen> test) {
        ClientRegistry.registerChildScreen(test);
    }

    /**
     * Convert a world point to screen coordinates, e.g. a node's
     * {@link NodeView#worldPosition world position}. Empty when it can't be projected.
     */
    public static Optional<Vector2f> toScreen(Vec3 world) {
        // Projector.toScreen yields null for a point it can't project, and ofNullable turns that
        // into an empty Optional.
        return Optional.ofNullable(Projector.toScreen(world));
    }

    /** The class of the screen stations are presented in. */
    public static Class<? extends Screen> stationScreenClass() {
        return FocusScreen.class;
    }

    /** True when {@code screen} is one of Diegesis's station screens. */
    public static boolean isStationScreen(Screen screen) {
        // Uses instanceof, so any subclass of FocusScreen also counts as a station screen.
        return screen instanceof FocusScreen;
    }

    /** The item stack currently hovered in the station screen. */
    public static ItemStack hoveredStack() {
        return FocusScreen.hoveredStack();
    }

    /** The station presently focused, if any. */
    public static Optional<StationView> focusedStation() {
        // The controller returns null when nothing is focused, which becomes an empty Optional.
        return Optional.ofNullable(FocusController.get().station());
    }

    /**
     * A buffer source wrapping {@code delegate} so each drawn vertex takes
     * {@code color} multiplied in.
     */
    public static MultiBufferSource tinted(MultiBufferSource delegate, int color) {
        // Alpha is the top byte, and the unsigned shift keeps it in 0..255 even for negative ints.
        // For example, 0x80FFFFFF gives 128 and counts as fading, while 0xFFFFFFFF gives 255 and
        // does not.
        boolean fading = color >>> 24 < 255;
        // The returned source resolves each requested render type lazily, one buffer per layer
        // asked for.
        return type -> {
            // A translucent tint on a cutout or solid layer would be drawn opaque,
            // so such geometry moves to the translucent item sheet.
            RenderType drawn = fading ? seeThrough(type) : type;
            // Only a type that was actually swapped is recorded with KeptTypes against the
            // delegate; layers that pass through untouched are not recorded.
            if (drawn != type) {
                KeptTypes.keep(delegate, type);
            }
            // Every buffer, swapped or not, is wrapped so its vertices take the full color, alpha
            // included.
            return new TintedConsumer(delegate.getBuffer(drawn), color);
        };
    }

    private static RenderType seeThrough(RenderType type) {
        // Matching is by identity against the shared cutout and solid types. Any other type,
        // including ones that are already translucent, is returned unchanged.
        if (type == Sheets.cutoutBlockSheet()
                || type == Sheets.solidBlockSheet()
                || type == RenderType.cutout()
                || type == RenderType.cutoutMipped()
                || type == RenderType.solid()) {
            return Sheets.translucentItemSheet();
        }
        return type;
    }

    /** The client station at this block, if any. */
    public static Optional<StationView> station(BlockPos pos) {
        // ClientStations returns null for a block without a station, which maps to an empty
        // Optional.
        return Optional.ofNullable(ClientStations.get().at(pos));
    }

    /**
     * Whether the station's scene is drawn for {@code pos} from the current
     * camera position. False for any block without a station.
     */
    public static boolean isSceneDrawn(BlockPos pos) {
        ClientStation station = ClientStations.get().at(pos);
        // The && short-circuits, so the camera is only read when a station exists at pos.
        return station != null
                && SceneRenderer.isDrawn(
                        station, Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
    }
}

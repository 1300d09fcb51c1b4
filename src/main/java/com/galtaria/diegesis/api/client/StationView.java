/*
 * The handle a station's client code works through. It groups identity and state, focus and use
 * flags, named scene nodes and scene-to-world mapping, particle, stream, sound, caption and
 * overlay effects, camera glances and offsets, and the inventory drawer and carried stack.
 * Optional features are default methods that do nothing or return a neutral value: false, NaN, a
 * new zero vector or null. An implementation supports them only by overriding them, and callers
 * must accept those neutral values.
 */
package com.galtaria.diegesis.api.client;

import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * The client-side view of a built station scene, used by the code that animates it.
 */
public interface StationView {
    // ── identity ────────────────────────────────────────────────────

    StationType type();

    /** The station's level. */
    Level level();

    /** The station's position. */
    BlockPos pos();

    /** The direction the station faces. */
    Direction facing();

    /** The station's state. */
    StationState state();

    // ── focus and use ───────────────────────────────────────────────

    boolean isFocused();

    boolean isInUse();

    /**
     * Whether the block's own model is hidden. Defaults to {@link #isInUse}.
     */
    default boolean isBlockHidden() {
        // Follows isInUse unless overridden, so the block's model is hidden exactly while the
        // station is in use.
        return isInUse();
    }

    /** The current seat, if any. */
    java.util.Optional<String> seat();

    // ── time and visuals ────────────────────────────────────────────

    float age();

    /**
     * Returns an Optional, so callers must handle a name that matches no node.
     */
    java.util.Optional<NodeView> node(String name);

    /** A scene coordinate mapped into world space. */
    net.minecraft.world.phys.Vec3 toWorld(float x, float y, float z);

    /**
     * Sends a named action with its data.
     */
    void sendAction(String action, net.minecraft.nbt.CompoundTag data);

    /**
     * Spawns particles at a node.
     */
    void spawnParticles(net.minecraft.resources.ResourceLocation particle, String node, int count, int color);

    /**
     * Spawns particles between two scene points.
     */
    void spawnParticles(
            net.minecraft.resources.ResourceLocation particle,
            org.joml.Vector3fc from,
            org.joml.Vector3fc to,
            float speed,
            int count,
            int color);

    /**
     * Spawns particles inside the liquid of a node.
     */
    void spawnInLiquid(net.minecraft.resources.ResourceLocation particle, String node, int count, int color, org.joml.Vector3fc velocity);

    /**
     * Spawns particles on the surface of a node's liquid.
     */
    void spawnOnLiquid(net.minecraft.resources.ResourceLocation particle, String node, int count, int color, org.joml.Vector3fc speed);

    /**
     * Spawns particles at the edge of a node's liquid.
     */
    void spawnAtLiquidEdge(net.minecraft.resources.ResourceLocation particle, String node, int count, int color, float speed);

    /**
     * Does nothing by default, so a view that does not override it ignores pour requests without
     * error.
     */
    default void pourStream(String key, org.joml.Vector3fc from, org.joml.Vector3fc to, int color, float flow, String liquidNode) {}

    // ── input ───

    java.util.Optional<Vector3f> cursorOn(float reach);

    /**
     * Each of these pointer queries returns an Optional point, with reach bounding how far the
     * query looks. Callers must handle the empty case.
     */
    java.util.Optional<Vector3f> screenOn(float fragmentX, float fragmentY, float reach);

    java.util.Optional<Vector3f> pointerOn(String face, float reach);

    // ── drawer / carried ────────────────────────────────────────────

    void setInventoryOpen(boolean open);

    boolean isInventoryOpen();

    /**
     * Limits the inventory drawer to matching stacks.
     */
    void setInventoryFilter(java.util.function.Predicate<ItemStack> filter);

    /**
     * The surface and placing hooks do nothing by default. They take effect only in views that
     * override them.
     */
    default void setSurfaceTransform(int surfaceIndex, org.joml.Matrix4fc transform) {}

    default void setPlacingVisible(boolean visible) {}

    default void setSurfaceVisible(int surfaceIndex, boolean visible) {}

    /** Whether the stack fits; {@code false} by default. */
    default boolean hasRoomFor(ItemStack candidate) {
        return false;
    }

    void setCarriedHidden(boolean hidden);

    void holdStroke();

    /**
     * Whether this view was opened by using the station.
     */
    boolean openedByUse();

    void takeFromInventory(int slot);

    void putAwayCarried();

    /** Moves the camera to the named glance. */
    boolean glance(String id);

    void glanceBack();

    /**
     * Returns an Optional, so callers must handle the case where no named glance is active.
     */
    java.util.Optional<String> currentGlance();

    /**
     * Offsets the camera.
     */
    default void moveCamera(float dx, float dy, float dz) {}

    /**
     * Mirrors the camera about a plane.
     */
    default void mirrorCamera(float planeX) {}

    /** The mirror plane, {@code NaN} when unmirrored. */
    default float cameraMirror() {
        // NaN marks the unmirrored state. Because NaN never equals itself, callers must test for
        // it with Float.isNaN, not ==.
        return Float.NaN;
    }

    /** The camera offset; zero by default. */
    default org.joml.Vector3fc cameraMove() {
        // Builds a new zero vector on every call, so the default never hands out a shared
        // instance.
        return new org.joml.Vector3f();
    }

    /**
     * Shows a caption for the given number of seconds.
     */
    void showCaption(net.minecraft.network.chat.Component line, float seconds);

    void showOverlay(ScreenOverlay overlay);

    /**
     * Plays a looping sound at a node under the given key.
     */
    void loopSound(String node, SoundEvent sound, float volume, float pitch);

    /**
     * Plays a sound once at a node.
     */
    void playSound(SoundEvent sound, String node, float volume, float pitch);

    // ── menu ────────────────────────────────────────────────────────

    /**
     * This view's menu access; {@code null} by default.
     */
    default MenuAccess menu() {
        // Callers must check for null, which is what a view returns when it does not override
        // this.
        return null;
    }
}

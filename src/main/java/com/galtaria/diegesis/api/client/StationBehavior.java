/*
 * Client-side hooks for a station's presentation, each called with the StationView it drives.
 * Lifecycle hooks cover scene ready, open and close, per-tick and per-frame updates, state changes
 * and scene events, and they return nothing. Input hooks return a boolean that claims the input,
 * and every default leaves the input unclaimed. Menu and effect hooks report outcomes back to the
 * behavior. A Factory creates one behavior for a given view.
 */
package com.galtaria.diegesis.api.client;

import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.state.StationState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A station's client-side presentation logic, driven through its {@link StationView}.
 *
 * <p>Every hook has an empty default, so an implementation overrides only what it needs.
 */
public interface StationBehavior {

    /**
     * The scene has been built for this view.
     */
    default void onSceneReady(StationView view) {}

    /**
     * The view was opened. Paired with {@link #onClose}.
     */
    default void onOpen(StationView view) {}

    /**
     * The view was closed. Paired with {@link #onOpen}.
     */
    default void onClose(StationView view) {}

    /**
     * Called once per tick.
     */
    default void tick(StationView view) {}

    /**
     * Whether this behavior holds the station's block.
     */
    default boolean holdsBlock(StationView view) {
        // Returns false unless overridden, so a behavior claims the station's block only by
        // overriding this method.
        return false;
    }

    /**
     * Called once per frame with the time since the last frame in seconds.
     */
    default void frame(StationView view, float deltaSeconds) {}

    /**
     * The station's state changed.
     */
    default void onStateChanged(StationView view, StationState.Changes changes) {}

    /**
     * A scene event on this station.
     */
    default void onEvent(StationView view, SceneEvent event) {}

    /** A mouse button on the named node — return {@code true} to consume the click. */
    default boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
        // All the input hooks below return false by default. A behavior that leaves them alone
        // never consumes a click, scroll, key or character, whatever node or slot it lands on.
        return false;
    }

    /** Scrolling over the named node; return {@code true} to consume it. */
    default boolean onScroll(StationView view, String node, double amount) {
        return false;
    }

    /** Key input on the station; return {@code true} to consume it. */
    default boolean onKey(StationView view, int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** Character input on the station; return {@code true} to consume it. */
    default boolean onChar(StationView view, char character, int modifiers) {
        return false;
    }

    /**
     * A shift-clicked inventory stack: return {@code true} to claim it.
     */
    default boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
        // slot is the inventory index of the shift-clicked stack. Returning true takes the stack
        // for this behavior, and the default false leaves it alone.
        return false;
    }

    /**
     * A named effect on a node, with its data.
     */
    default void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {}

    /**
     * The station's menu was opened for this view.
     */
    default void onMenuOpened(StationView view) {}

    /**
     * The station's menu was refused, for the given reason.
     */
    default void onMenuRefused(StationView view, MenuRefusal why) {}

    /**
     * Creates a behavior for a view.
     */
    @FunctionalInterface
    interface Factory {
        /**
         * Receives the view at creation, so the behavior it builds can be tied to that view from
         * the start. A lambda or constructor reference satisfies this interface.
         */
        StationBehavior create(StationView view);
    }
}

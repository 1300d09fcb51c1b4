/*
 * Defines the callbacks through which a station's own code reacts to players opening and closing
 * it, gates item moves and fluid pours, recomputes and hands out outputs, handles poses, controls,
 * buttons and custom actions, and ticks. Every method has a no-op or permissive default, so an
 * implementation overrides only what it needs. A Factory registered on StationType builds one
 * instance per station instance from that station's StationContext. When no factory is given, the
 * StationType builder's default factory hands out NONE.
 */
package com.galtaria.diegesis.api.station;

import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.TankContents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Optional logic of a station. Everything has a default: a station without logic
 * uses {@link #NONE}.
 *
 * <p>One instance per station instance, created by the {@link Factory} registered on
 * the {@link StationType}.
 */
public interface StationLogic {

    /**
     * One shared instance with only the defaults; it holds no state, so every station without its
     * own logic can use this same object.
     */
    StationLogic NONE = new StationLogic() {
    };

    /** A player started using the station. */
    default void onOpen(StationContext station, Player player) {
    }

    /** A player stopped using it. */
    default void onClose(StationContext station, Player player) {
    }

    // --- Slot gating -------------------------------------------------------

    /** May this stack be put in this slot? Allowed by default. */
    default boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        // Permissive default: without an override any stack may go into any slot.
        return true;
    }

    /** May the contents of this slot be taken? Allowed by default. */
    default boolean mayTake(StationContext station, Player player, SlotRef slot) {
        // Likewise permissive: every slot's contents may be taken unless overridden.
        return true;
    }

    // --- Outputs ------------------------------------------------------------

    /** Recompute the station's outputs. */
    default void updateOutputs(StationContext station) {
    }

    /** A player takes the named output; returns what they receive, empty by default. */
    default ItemStack takeOutput(StationContext station, Player player, String output) {
        // EMPTY by default, so without an override taking an output gives the player nothing.
        return ItemStack.EMPTY;
    }

    /** A player took this stack from a slot. */
    default void onTaken(StationContext station, Player player, SlotRef slot, ItemStack stack) {
    }

    // --- Inputs in ----------------------------------------------------------

    /** A slot changed. */
    default void onSlotChanged(StationContext station, SlotRef slot) {
    }

    // --- Actions ------------------------------------------------------------

    /**
     * The item a player brings to a slot changed shape.
     *
     * @param pose the item in its current pose
     */
    default void onPoseChanged(StationContext station, Player player, SlotRef slot, ItemPose pose) {
    }

    /** A control (slider, knob, …) changed to {@code value}. */
    default void onControlChanged(StationContext station, Player player, String control, float value) {
    }

    /** A button was pressed. */
    default void onButton(StationContext station, Player player, String control) {
    }

    // --- Fluids -------------------------------------------------------------

    /** May the player pour {@code amount} from {@code from} into {@code to}? */
    default boolean mayPour(StationContext station, Player player, String from, String to, TankContents amount) {
        // Permissive like mayPlace: every pour is allowed unless overridden.
        return true;
    }

    /** After a pour from {@code from} into {@code to}. */
    default void onPoured(StationContext station, Player player, String from, String to, TankContents poured) {
    }

    /**
     * An addon-defined action.
     *
     * @param action the action's name
     * @param data   the addon's own payload
     */
    default void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
    }

    // --- The tick -----------------------------------------------------------

    /** Called once per tick. */
    default void tick(StationContext station) {
    }

    /** Builds the logic of one station instance. */
    @FunctionalInterface
    interface Factory {
        /**
         * Receives the context of the instance being built; the returned logic serves that one
         * station instance.
         */
        StationLogic create(StationContext station);
    }
}

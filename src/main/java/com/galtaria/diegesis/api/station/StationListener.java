/*
 * Lists the callbacks that receive a StationContext together with the player, slot, tank names,
 * control or effect involved. The may* methods return whether an action may go ahead. The on*
 * methods return nothing and only react. Each one defaults to true or to an empty body, so an
 * implementation overrides just the hooks it needs.
 */
package com.galtaria.diegesis.api.station;

import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.TankContents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;

/**
 * Optional hooks into a station's events.
 *
 * <p>Every method has a default: the checks allow, the reactions do nothing.</p>
 */
@ApiStatus.Experimental
public interface StationListener {

    default void onOpen(StationContext station, Player player) {}

    default void onClose(StationContext station, Player player) {}

    /**
     * The default returns true for any slot and stack, so nothing is refused unless this is
     * overridden.
     */
    default boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        return true;
    }

    default boolean mayTake(StationContext station, Player player, SlotRef slot) {
        return true;
    }

    /**
     * from and to are passed as plain strings, and liquid is the TankContents in question.
     */
    default boolean mayPour(
            StationContext station, Player player, String from, String to, TankContents liquid) {
        return true;
    }

    default void onSlotChanged(StationContext station, SlotRef slot) {}

    default void onTaken(StationContext station, Player player, SlotRef slot, ItemStack stack) {}

    default void onPoured(
            StationContext station, Player player, String from, String to, TankContents poured) {}

    default void onControlChanged(StationContext station, Player player, String control, float value) {}

    default void onButton(StationContext station, Player player, String control) {}

    default void onPoseChanged(StationContext station, Player player, SlotRef slot, ItemPose pose) {}

    default void onCustomAction(
            StationContext station, Player player, String action, CompoundTag data) {}

    default void onEffect(
            StationContext station, ResourceLocation effect, String node, CompoundTag data) {}
}

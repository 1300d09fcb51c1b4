/*
 * Connects a Farmer's Delight stove to a Diegesis station. It binds the stove's places as a
 * six-slot "grill" view, refuses all slot placing and taking, and routes the custom actions place,
 * turn and take to StoveCooking, reporting each outcome as a station effect. After every action
 * and on every tick, publish() rebuilds each occupied place's sides and ownership plus whether the
 * stove is lit. It sets that data on the station state only when it differs from what is there.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.handson_delight.platform.Platform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

/**
 * Station logic for grilling by hand on the stove's places. Items are only placed, turned and taken
 * through custom actions, never through the slots.
 */
public final class StoveLogic implements StationLogic {
    private final AbstractStoveBlockEntity stove;

    public StoveLogic(StationContext station) {
        // The cast fails unless the station's block entity is an AbstractStoveBlockEntity.
        this.stove = (AbstractStoveBlockEntity) station.blockEntity();

        station.state().bindSlots("grill", new SlotStorage() {
            // The size is fixed at six, the most places that StoveCooking.places() allows.
            public int size() { return 6; }
            /** A slot past the stove's real places reads as empty. */
            public ItemStack get(int at) { return at < StoveCooking.places(stove) ? Platform.INSTANCE.getItem(stove, at) : ItemStack.EMPTY; }
            /** Writes past the stove's real places are ignored. */
            public void set(int at, ItemStack item) { if (at < StoveCooking.places(stove)) Platform.INSTANCE.setItem(stove, at, item); }
        });
    }

    /**
     * Slots are closed to players, so every change goes through onCustomAction.
     */
    public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack candidate) { return false; }
    public boolean mayTake(StationContext station, Player player, SlotRef slot) { return false; }
    public void tick(StationContext station) { publish(station); }

    public void onCustomAction(StationContext station, Player player, String action, CompoundTag payload) {
        // A missing place reads as -1, which place() treats as any free place and which turn and
        // take refuse.
        int at = payload.contains("place") ? payload.getInt("place") : -1;
        switch (action) {
            // The given place is used only when "one" is set; otherwise every free place is filled
            // from the stack.
            case "place" -> place(station, player, payload.getBoolean("one") ? at : -1,
                    payload.contains("from") ? payload.getInt("from") : -1);
            case "turn" -> turn(station, at);
            case "take" -> take(station, player, at);
            default -> {}
        }
        // Data is published after each action so that clients see the result without waiting for
        // the next tick.
        publish(station);
    }

    /** Places from the player's own inventory slot when one is given, the carried stack otherwise. */
    private void place(StationContext station, Player player, int at, int from) {
        /** Only the main inventory slots may be placed from. */
        if (from >= 36) return;

        // A negative from means the stack held on the cursor.
        ItemStack carrying = from >= 0 ? player.getInventory().getItem(from) : player.inventoryMenu.getCarried();
        if (carrying.isEmpty()) return;

        // StoveCooking.place splits the stack, so carrying afterwards holds what is left.
        int placed = StoveCooking.place(stove, carrying, at);
        // When nothing was laid, the refused effect shows a single copy of the item.
        if (placed == 0) {
            CompoundTag sent = new CompoundTag();
            sent.put("stack", carrying.copyWithCount(1).saveOptional(station.level().registryAccess()));
            station.effect(StoveStation.EFFECT_REFUSED, "grill", sent);
            return;
        }

        // The remainder is written back, or EMPTY once it is used up.
        if (from >= 0) player.getInventory().setItem(from, carrying.isEmpty() ? ItemStack.EMPTY : carrying);
        else player.inventoryMenu.setCarried(carrying.isEmpty() ? ItemStack.EMPTY : carrying);

        station.effect(StoveStation.EFFECT_PLACED, "grill", new CompoundTag());
    }

    private void turn(StationContext station, int at) {
        CompoundTag sent = new CompoundTag();
        sent.putInt("place", at);
        // An effect is sent either way, so a turn too soon after the last still gets shown as
        // refused.
        station.effect(StoveCooking.turn(stove, at) ? StoveStation.EFFECT_TURNED : StoveStation.EFFECT_UNTURNED, "grill", sent);
    }

    private void take(StationContext station, Player player, int at) {
        ItemStack taken = StoveCooking.take(stove, at);
        if (taken.isEmpty()) return;

        CompoundTag sent = new CompoundTag();
        sent.putInt("place", at);
        sent.put("stack", taken.saveOptional(station.level().registryAccess()));
        station.effect(StoveStation.EFFECT_TAKEN, "grill", sent);

        // Whatever does not fit in the inventory is dropped at the player.
        if (!player.getInventory().add(taken)) player.drop(taken, false);
    }

    private void publish(StationContext station) {
        StationState state = station.state();
        Grill grill = StoveCooking.grill(stove);
        CompoundTag data = new CompoundTag();

        int places = StoveCooking.places(stove);
        for (int at = 0; at < places; at++) {
            // Empty places publish no keys, so their entries vanish from the data.
            if (Platform.INSTANCE.getItem(stove, at).isEmpty()) continue;

            data.putFloat("down" + at, steps(grill.down(at)));
            data.putFloat("up" + at, steps(grill.up(at)));
            data.putBoolean("by_hand" + at, grill.byHand(at));
        }
        data.putBoolean("lit", StoveCooking.isLit(stove));

        // Comparing whole tags keeps unchanged data from being set again on every tick.
        if (!data.equals(state.data())) state.setData(data);
    }

    /** Rounds progress down to steps of 1/32, so the published data only changes that often. */
    private static float steps(float grilled) { return grilled >= 1 ? 1 : (float) Math.floor(grilled / 0.03125f) * 0.03125f; }
}

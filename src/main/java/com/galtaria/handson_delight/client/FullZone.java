/*
 * Decides from the station's schema and state whether a slot group can take no more of a stack it
 * accepts, and if so sends an "offer" action.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.state.StationSchema;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Sends an offer to the station when a slot group has no room left
 * for a stack it accepts.
 */
final class FullZone {

    private FullZone() {}

    /** Sends the offer action when the group is full for the candidate. */
    static boolean offer(StationView station, String group, ItemStack candidate, int button) {
        // Returns false without sending when the group still has room, leaving the click for other
        // handling.
        if (!isFull(station, group, candidate)) return false;
        CompoundTag data = new CompoundTag();
        data.putBoolean("one", button == 1);
        station.sendAction("offer", data);
        return true;
    }

    /** Whether the group accepts the candidate but no slot has room left for it. */
    static boolean isFull(StationView station, String group, ItemStack candidate) {
        StationSchema.SlotGroup slots = station.state().schema().slotGroups().get(group);
        // An unknown group, an empty candidate or one the group refuses is never called full.
        if (slots == null || candidate.isEmpty() || !slots.rules().accepts().test(candidate)) return false;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack there = station.state().getItem(slots.ref(i));
            // Room is an empty slot or a matching stack, same item and components, still under its
            // per-stack limit; only when no slot has either is the group full.
            if (there.isEmpty() || (ItemStack.isSameItemSameComponents(there, candidate)
                    && there.getCount() < slots.rules().limitFor(there))) return false;
        }
        return true;
    }
}

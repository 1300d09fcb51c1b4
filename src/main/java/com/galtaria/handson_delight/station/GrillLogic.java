/*
 * Backs a two-place grill station with a grill block entity and turns screen actions into changes
 * on it. The constructor binds the two places as a slot group that reads and writes the grill
 * directly, while mayPlace and mayTake refuse every click, so stacks move only through the place,
 * turn, take and season actions. Each action reads its target place and source slot from the
 * action body, works on the stack in that inventory slot or on the cursor, writes any leftover
 * back, and reports an effect. After every action and on every tick, doneness, turn, burn and heat
 * are packed into the station data for the screen.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Station logic for the BBQ grill. Its two places are never changed by plain slot clicks, only by
 * the place, turn, take and season actions, which work on the stack in an inventory slot or on the
 * cursor. Each tick the grill's doneness, turn and heat state is published for the screen.
 */
public final class GrillLogic implements StationLogic {

    /** Doneness rounds to thirty-seconds so the published state only changes in visible steps. */
    private static final float STEP = 1 / 32f;

    /**
     * Null when the station's block entity is not a grill; the slot window then reads empty and
     * drops writes, and actions and publishing do nothing.
     */
    private final KitchenGrill grill;

    public GrillLogic(StationContext station) {
        this.grill = KitchenGrill.of(station.blockEntity());

        StationState state = station.state();
        state.bindSlots(GrillStation.GRILL, new SlotStorage() {

            @Override
            public int size() {
                // Fixed at two places, matching the loops over places 0 and 1 below and the
                // schema's slot count.
                return 2;
            }

            @Override
            public ItemStack get(int slot) {
                return grill == null ? ItemStack.EMPTY : grill.getItem(slot);
            }

            @Override
            public void set(int slot, ItemStack stack) {
                if (grill != null) grill.setItem(slot, stack);
            }
        });
    }

    // The grill's slots are managed wholesale by its actions, never by the universal click.
    @Override
    public boolean mayPlace(StationContext station, Player player, SlotRef target, ItemStack item) {
        return false;
    }

    @Override
    public boolean mayTake(StationContext station, Player player, SlotRef target) {
        return false;
    }

    @Override
    public void tick(StationContext station) {
        publish(station);
    }

    @Override
    public void onCustomAction(StationContext station, Player player, String action, CompoundTag body) {
        if (grill == null) return;
        // -1 stands for "no place named" and "use the cursor" when the body lacks the key.
        int slot = body.contains(GrillStation.PLACE) ? body.getInt(GrillStation.PLACE) : -1;
        int hotbar = body.contains(GrillStation.FROM) ? body.getInt(GrillStation.FROM) : -1;
        switch (action) {
            // The named place counts only when ONE is set; otherwise place gets -1 and tries both
            // places.
            case GrillStation.ACTION_PLACE -> place(station, player, body.getBoolean(GrillStation.ONE) ? slot : -1, hotbar);
            case GrillStation.ACTION_TURN -> turn(station, slot);
            case GrillStation.ACTION_TAKE -> take(station, player, slot);
            case GrillStation.ACTION_SEASON -> season(station, player, slot, hotbar);
            default -> { /* not the grill's */ }
        }
        // Publishing right away lets the screen see the change without waiting for the next tick.
        publish(station);
    }

    /** Lays the cook's skewers: on one named place, or on every place that takes them. */
    private void place(StationContext station, Player player, int slot, int hotbar) {
        // An empty source, or an index of 36 or more, is rejected here before anything is checked.
        ItemStack carried = held(player, hotbar);
        if (carried.isEmpty()) return;
        int laid = 0;
        if (!KitchenGrill.grills(station.level(), carried)) {
            refused(station, carried);
            return;
        }
        // Stops early once carried runs out, so a single skewer fills place 0 and never reaches
        // place 1.
        for (int at = 0; at < 2 && !carried.isEmpty(); at++) {
            if (slot >= 0 && at != slot) continue;
            if (grill.lay(at, carried)) laid++;
        }
        if (laid == 0) {
            refused(station, carried);
            return;
        }
        // Writes carried back, which may now be empty, so the slot or cursor reflects what lay
        // used up.
        putBack(player, hotbar, carried);
        station.effect(GrillStation.EFFECT_PLACED, GrillStation.GRILL, new CompoundTag());
    }

    private void refused(StationContext station, ItemStack carried) {
        CompoundTag data = new CompoundTag();
        // The refused effect carries a single item of the stack, whatever its count.
        data.put(GrillStation.STACK, carried.copyWithCount(1).saveOptional(station.level().registryAccess()));
        station.effect(GrillStation.EFFECT_REFUSED, GrillStation.GRILL, data);
    }

    private void turn(StationContext station, int slot) {
        CompoundTag data = new CompoundTag();
        data.putInt(GrillStation.PLACE, slot);
        // turn only runs when canTurn allows it; either way an effect naming the place is sent.
        boolean turned = grill.canTurn(slot) && grill.turn(slot);
        station.effect(turned ? GrillStation.EFFECT_TURNED : GrillStation.EFFECT_UNTURNED,
                GrillStation.GRILL, data);
    }

    private void take(StationContext station, Player player, int slot) {
        ItemStack taken = grill.take(slot);
        if (taken.isEmpty()) return;
        CompoundTag data = new CompoundTag();
        data.putInt(GrillStation.PLACE, slot);
        // Saved before the inventory gets the stack, since Inventory.add shrinks the stack it
        // merges and the effect should show the full amount taken.
        data.put(GrillStation.STACK, taken.saveOptional(station.level().registryAccess()));
        station.effect(GrillStation.EFFECT_TAKEN, GrillStation.GRILL, data);
        // Whatever the inventory could not hold is dropped at the player.
        if (!player.getInventory().add(taken)) player.drop(taken, false);
    }

    private void season(StationContext station, Player player, int slot, int hotbar) {
        ItemStack seasoning = held(player, hotbar);
        if (!KitchenGrill.isSeasoning(seasoning)) return;
        // With no place named, the first skewer that takes the seasoning gets it.
        int at = slot;
        if (at < 0) {
            for (int free = 0; free < 2; free++) {
                if (KitchenGrill.canSeason(seasoning, grill.getItem(free))) { at = free; break; }
            }
        }
        // Rejects a named place outside 0 and 1, and the case where no place accepts the
        // seasoning.
        if (at < 0 || at >= 2) return;
        // Copied first because season may use up the seasoning, and the effect reports the stack
        // as it was before.
        ItemStack before = seasoning.copy();
        if (!grill.season(at, seasoning, player)) return;
        putBack(player, hotbar, seasoning);
        CompoundTag data = new CompoundTag();
        data.putInt(GrillStation.PLACE, at);
        data.put(GrillStation.STACK, before.saveOptional(station.level().registryAccess()));
        station.effect(GrillStation.EFFECT_SEASONED, GrillStation.GRILL, data);
    }

    /** The stack the cook is handling: a main-inventory slot, or whatever is on their cursor. */
    private static ItemStack held(Player player, int hotbar) {
        // Indices 36 and up are the player's armor and offhand slots, so only the 36 main slots or
        // the cursor are used.
        if (hotbar >= 36) return ItemStack.EMPTY;
        return hotbar >= 0 ? player.getInventory().getItem(hotbar) : player.inventoryMenu.getCarried();
    }

    /** Leftovers go back to the slot the stack came from, or to the cursor. */
    private static void putBack(Player player, int hotbar, ItemStack left) {
        // Normalises an emptied stack to the shared empty stack before it is stored.
        ItemStack kept = left.isEmpty() ? ItemStack.EMPTY : left;
        if (hotbar >= 0) {
            player.getInventory().setItem(hotbar, kept);
        } else {
            player.inventoryMenu.setCarried(kept);
        }
    }

    private void publish(StationContext station) {
        if (grill == null) return;
        StationState state = station.state();
        CompoundTag data = new CompoundTag();
        for (int slot = 0; slot < 2; slot++) {
            if (grill.getItem(slot).isEmpty()) continue;
            // Each side takes half the duration; max(1) keeps the divisor above zero.
            float half = Math.max(1, grill.duration(slot)) / 2f;
            int time = grill.time(slot);
            boolean turned = grill.turned(slot);
            data.putBoolean(GrillStation.TURNED + slot, turned);
            // With duration 200 (half 100), an unturned skewer at time 50 gives 0.5, and a turned
            // one at time 150 gives (150-100)/100 = 0.5.
            data.putFloat(GrillStation.LOWER + slot, steps(Mth.clamp((turned ? time - half : time) / half, 0f, 1f)));
            data.putBoolean(GrillStation.WAITS + slot, grill.canTurn(slot));
            // Burning runs from one full duration to two: with duration 200, time 300 gives
            // (300-200)/200 = 0.5; a skewer already burnt always reads 1.
            data.putFloat(GrillStation.BURN + slot, grill.burnt(slot) ? 1f
                    : steps(Mth.clamp((time - 2 * half) / (2 * half), 0f, 1f)));
        }
        data.putBoolean(GrillStation.LIT, grill.heated());
        // Places that are empty write no keys, so their entries vanish from the data; it is only
        // replaced when something differs.
        if (!data.equals(state.data())) state.setData(data);
    }

    private static float steps(float value) {
        // Rounds down to a multiple of 1/32 (0.3 becomes 9/32 = 0.28125); only 1 and above read as
        // exactly 1.
        return value >= 1f ? 1f : (float) Math.floor(value / STEP) * STEP;
    }
}

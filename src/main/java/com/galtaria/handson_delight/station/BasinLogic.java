/*
 * Server-side behaviour of the basin station. The constructor exposes the block entity's two
 * compartments to the station state as the COMPARTMENTS slots, and raw slot clicks are refused.
 * Items therefore move only through onCustomAction, which reads PLACE, FROM and ALL from the
 * request and dispatches to put, take, skewer or fill. fill calls bring for the food and again for
 * the side, then calls skewer, and every action reports to clients through a station effect. When
 * the block entity is not a kitchen basin, basin is null: the bound storage reads as empty and
 * every action returns at once.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** The basin's two compartments: put, take, skewer, and fill from the inventory. */
public final class BasinLogic implements StationLogic {
    /**
     * May be null. Every use is guarded, so a non-basin block entity gives a station that does
     * nothing.
     */
    private final KitchenBasin basin;

    /** How many dishes one "all" skewering makes at most. */
    private static final int MOST = 64;

    public BasinLogic(StationContext station) {
        basin = KitchenBasin.of(station.blockEntity());
        // The compartments back the two input slots, so the menu shows them and their
        // contents sync to the client.
        station.state().bindSlots(BasinStation.COMPARTMENTS, new SlotStorage() {
            @Override
            public int size() {
                // Fixed at two, the same count the schema gives the compartment slots.
                return 2;
            }

            @Override
            public ItemStack get(int index) {
                return basin == null ? ItemStack.EMPTY : basin.getItem(index);
            }

            @Override
            public void set(int index, ItemStack stack) {
                if (basin != null) {
                    basin.setItem(index, stack);
                }
            }
        });
    }

    @Override
    public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        // Items only get into a compartment through the put/fill actions, never via a raw
        // slot click.
        return false;
    }

    @Override
    public boolean mayTake(StationContext station, Player player, SlotRef slot) {
        return false;
    }

    @Override
    public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
        if (basin == null) {
            return;
        }
        // An absent key becomes -1. For PLACE that means the logic chooses the compartment; for
        // FROM it means the cursor stack is used.
        int place = data.contains(BasinStation.PLACE) ? data.getInt(BasinStation.PLACE) : -1;
        int from = data.contains(BasinStation.FROM) ? data.getInt(BasinStation.FROM) : -1;
        boolean all = data.getBoolean(BasinStation.ALL);
        switch (action) {
            case BasinStation.ACTION_PUT -> put(station, player, place, from, all);
            case BasinStation.ACTION_TAKE -> take(station, player, place);
            case BasinStation.ACTION_SKEWER -> skewer(station, player, from, all);
            case BasinStation.ACTION_FILL -> fill(station, player, data.getString(BasinStation.DISH), all);
            default -> {
            }
        }
    }

    /** Put the held stack (one, or all of it) in the given compartment, or else in the one
     *  {@code compartmentFor} picks. If nothing goes in, a refused effect is sent instead. */
    private void put(StationContext station, Player player, int place, int from, boolean all) {
        ItemStack carried = held(player, from);
        if (carried.isEmpty() || KitchenBasin.isTool(station.level(), carried)) {
            return;
        }
        // A PLACE outside 0..1, including -1, falls back to compartmentFor. For example, PLACE 3
        // with carrots already in compartment 1 picks compartment 1.
        int at = place >= 0 && place < 2 ? place : compartmentFor(carried, -1);
        // With ALL the whole stack is offered, otherwise a single item; put holds how many the
        // basin took.
        int put = at < 0 ? 0 : basin.put(at, carried, all ? carried.getCount() : 1);
        CompoundTag data = new CompoundTag();
        data.putInt(BasinStation.PLACE, at);
        // The refused effect carries a one-item copy so clients can show what was rejected; its
        // PLACE may be -1.
        if (put == 0) {
            data.put(BasinStation.STACK, carried.copyWithCount(1).saveOptional(station.level().registryAccess()));
            station.effect(BasinStation.EFFECT_REFUSED, "basin", data);
            return;
        }
        putBack(player, from, carried);
        station.effect(BasinStation.EFFECT_PUT, "basin", data);
    }

    /** The compartment a stack joins: one already holding the same item, else an
     *  empty one, skipping {@code not}; -1 if none. */
    private int compartmentFor(ItemStack stack, int not) {
        // Matching contents win over empty space, so a second carrot joins the carrot compartment
        // rather than starting the other one.
        for (int place = 0; place < 2; place++) {
            if (place != not && ItemStack.isSameItemSameComponents(basin.getItem(place), stack)) {
                return place;
            }
        }
        for (int place = 0; place < 2; place++) {
            if (place != not && basin.getItem(place).isEmpty()) {
                return place;
            }
        }
        return -1;
    }

    /** Empty a compartment into the player's inventory, dropping what doesn't fit. */
    private void take(StationContext station, Player player, int place) {
        if (place < 0 || place >= 2) {
            return;
        }
        ItemStack there = basin.getItem(place);
        if (there.isEmpty()) {
            return;
        }
        // The stack is copied before the compartment is cleared. The effect is built before
        // Inventory.add, which shrinks taken by whatever it stores, so only the remainder is
        // dropped.
        ItemStack taken = there.copy();
        basin.setItem(place, ItemStack.EMPTY);
        CompoundTag data = new CompoundTag();
        data.putInt(BasinStation.PLACE, place);
        data.put(BasinStation.STACK, taken.copyWithCount(1).saveOptional(station.level().registryAccess()));
        station.effect(BasinStation.EFFECT_TAKEN, "basin", data);
        if (!player.getInventory().add(taken)) {
            player.drop(taken, false);
        }
    }

    private void skewer(StationContext station, Player player, int from, boolean all) {
        // Use the held tool; only when nothing is given from a slot is the inventory
        // searched for one.
        int slot = from;
        ItemStack tool = held(player, from);
        if (!KitchenBasin.isTool(station.level(), tool)) {
            // A given slot that holds no tool ends the action, since slot becomes -1 and the tool
            // is empty. Only a cursor request without a tool falls back to the inventory search.
            slot = from >= 0 ? -1 : findTool(station, player);
            tool = slot >= 0 ? player.getInventory().getItem(slot) : ItemStack.EMPTY;
        }
        if (tool.isEmpty()) {
            return;
        }
        // No recipe fits this tool and these contents, so the request is refused, with no PLACE in
        // the payload.
        Optional<KitchenBasin.Match> first = basin.match(station.level(), tool);
        if (first.isEmpty()) {
            CompoundTag data = new CompoundTag();
            data.put(BasinStation.STACK, tool.copyWithCount(1).saveOptional(station.level().registryAccess()));
            station.effect(BasinStation.EFFECT_REFUSED, "basin", data);
            return;
        }
        KitchenBasin.Match match = first.get();
        // What goes into the dish: the food, plus the side for non-plain recipes. Captured
        // before skewering uses them up, so the effect can show them.
        ItemStack food = basin.getItem(match.foodPlace()).copyWithCount(1);
        ItemStack side = match.recipe().plain()
                ? ItemStack.EMPTY : basin.getItem(match.sidePlace()).copyWithCount(1);
        // Each pass re-matches, because skewering uses up the compartments and the tool. made
        // counts the dishes and is capped at MOST with ALL, or at 1 otherwise.
        int made = 0;
        ItemStack result = ItemStack.EMPTY;
        for (; made < (all ? MOST : 1) && !tool.isEmpty(); made++) {
            Optional<KitchenBasin.Match> now = basin.match(station.level(), tool);
            // Stop if nothing's left to make, or if a different recipe matches now.
            if (now.isEmpty() || !now.get().recipe().id().equals(match.recipe().id())) {
                break;
            }
            // Only the last result is kept; the hand-out below gives made copies of it.
            result = basin.skewer(now.get(), tool);
        }
        // Put what's left of the tool back, then hand out the finished dishes.
        putBack(player, slot, tool);
        for (int i = 0; i < made; i++) {
            ItemStack given = result.copy();
            if (!player.getInventory().add(given)) {
                player.drop(given, false);
            }
        }
        // The payload describes one dish: one food item and one side item, the recipe's per-dish
        // counts (side count 0 for plain recipes), the food compartment, and how many dishes were
        // made.
        CompoundTag data = new CompoundTag();
        data.put(BasinStation.STACK, result.saveOptional(station.level().registryAccess()));
        data.put(BasinStation.FOOD, food.saveOptional(station.level().registryAccess()));
        data.put(BasinStation.SIDE, side.saveOptional(station.level().registryAccess()));
        data.putInt(BasinStation.FOOD_COUNT, match.recipe().foodCount());
        data.putInt(BasinStation.SIDE_COUNT, match.recipe().plain() ? 0 : match.recipe().sideCount());
        data.putInt(BasinStation.PLACE, match.foodPlace());
        data.putInt(BasinStation.MADE, made);
        station.effect(BasinStation.EFFECT_SKEWERED, "basin", data);
    }

    /** The first inventory slot holding a tool, or -1. */
    private static int findTool(StationContext station, Player player) {
        Inventory inventory = player.getInventory();
        // Only the main inventory list is searched, from slot 0, and the first tool found wins.
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            if (KitchenBasin.isTool(station.level(), inventory.items.get(slot))) {
                return slot;
            }
        }
        return -1;
    }

    /** Gather one dish's ingredients from the inventory into the basin, then skewer. */
    private void fill(StationContext station, Player player, String id, boolean all) {
        // An unparsable id gives null, which equals no recipe id, so the request is dropped below.
        ResourceLocation key = ResourceLocation.tryParse(id);
        KitchenBasin.Skewering recipe = KitchenBasin.recipes(station.level()).stream()
                .filter(it -> it.id().equals(key))
                .findFirst().orElse(null);
        if (recipe == null) {
            return;
        }
        // The food first; a non-plain recipe then needs its side in the other compartment.
        int foodPlace = bring(player, recipe.food(), recipe.foodCount(), all, -1);
        if (foodPlace < 0) {
            return;
        }
        if (!recipe.plain() && bring(player, recipe.side(), recipe.sideCount(), all, foodPlace) < 0) {
            return;
        }
        // from -1 makes skewer use a tool on the cursor, or else the first one in the inventory.
        skewer(station, player, -1, all);
    }

    /** Get {@code count} of an ingredient into a compartment other than {@code not}: use
     *  one that already holds enough, else move stacks in from the inventory (all of
     *  them with {@code all}, otherwise only the shortfall). Returns the compartment,
     *  or -1 if short. */
    private int bring(Player player, Ingredient wanted, int count, boolean all, int not) {
        // Without ALL, a compartment that already holds enough matching items is used as is, and
        // nothing is moved.
        for (int place = 0; place < 2; place++) {
            if (place != not && wanted.test(basin.getItem(place))
                    && basin.getItem(place).getCount() >= count && !all) {
                return place;
            }
        }
        Inventory inventory = player.getInventory();
        int target = -1;
        // target is the first non-empty compartment, other than not, whose contents match. It
        // stays -1 when both compartments are empty or hold something else.
        for (int place = 0; place < 2 && target < 0; place++) {
            target = place != not && !basin.getItem(place).isEmpty()
                    && wanted.test(basin.getItem(place)) ? place : -1;
        }
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            ItemStack stack = inventory.items.get(slot);
            if (!wanted.test(stack)) {
                continue;
            }
            // With no target yet, compartmentFor picks one. Once a target exists, only stacks
            // identical to its contents are offered to it.
            int place = target < 0
                    ? compartmentFor(stack, not)
                    : ItemStack.isSameItemSameComponents(basin.getItem(target), stack) ? target : -1;
            if (place >= 0) {
                int have = basin.getItem(place).getCount();
                // Without ALL only the shortfall is asked for: count 3 with 1 already there asks
                // for 2. With ALL the whole inventory stack is offered.
                int want = all ? stack.getCount() : Math.max(0, count - have);
                basin.put(place, stack, want);
                target = place;
                // Without ALL the search stops once the count is reached; with ALL every matching
                // inventory stack is tried.
                if (!all && basin.getItem(place).getCount() >= count) {
                    break;
                }
            }
        }
        // In either mode, success needs at least count items in the chosen compartment.
        return target >= 0 && basin.getItem(target).getCount() >= count ? target : -1;
    }

    /** The stack a request talks about: an inventory slot below 36, nothing for higher
     *  slots, or the cursor stack when {@code from} is negative. */
    private static ItemStack held(Player player, int from) {
        // Slot numbers of 36 and above yield nothing, so put ignores such a request and skewer
        // finds no tool in it.
        if (from >= 36) {
            return ItemStack.EMPTY;
        }
        return from >= 0 ? player.getInventory().getItem(from) : player.inventoryMenu.getCarried();
    }

    /** Put a stack's leftover back where it came from. */
    private static void putBack(Player player, int from, ItemStack left) {
        // An empty stack is replaced by ItemStack.EMPTY before it is stored; from -1 writes the
        // cursor.
        ItemStack kept = left.isEmpty() ? ItemStack.EMPTY : left;
        if (from >= 0) {
            player.getInventory().setItem(from, kept);
        } else {
            player.inventoryMenu.setCarried(kept);
        }
    }
}

/*
 * Connects a station to a melting pot block entity, which cooks by itself. The constructor binds
 * the station's one input slot straight onto the pot, so reads and writes of that slot go to the
 * pot. Custom actions from the screen move stacks between the player and the pot. After each
 * action, on open and on every tick, refresh() copies progress, melt, time left, fluid and heat
 * into the station state. When the entity is not a pot, pot stays null and every method does
 * nothing.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.handson_delight.HandsOnDelight;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;

/**
 * Drives Extra Delight's melting pot from the station: the input slot is the pot's own,
 * held stacks are put in or drawn into containers, and the pot's progress, melt and heat
 * are mirrored into the station state.
 */
public final class MeltingPotLogic implements StationLogic {
    /** The liquid shown in the melt tank. */
    public static final ResourceLocation MELTED_LIQUID = HandsOnDelight.id("melted");

    /** The pot behind this station; {@code null} when the entity is not one. */
    private final KitchenMeltingPot pot;

    /**
     * pot is null when the entity is not a melting pot; the bound storage then reads empty and
     * ignores writes.
     */
    public MeltingPotLogic(StationContext station) {
        this.pot = KitchenMeltingPot.of(station.blockEntity());
        // The station's input slot is the pot's own input.
        station.state().bindSlots("input", new SlotStorage() {
            @Override public int size() { return 1; }
            @Override public ItemStack get(int slot) {
                return pot == null ? ItemStack.EMPTY : pot.handson$input();
            }
            @Override public void set(int slot, ItemStack stack) {
                if (pot != null) {
                    pot.handson$setInput(stack);
                }
            }
        });
    }

    @Override
    public void onOpen(StationContext station, Player player) {
        refresh(station);
    }

    public void tick(StationContext station) {
        // The pot cooks on its own; the station only mirrors it.
        refresh(station);
    }

    /**
     * Only stacks that some melting recipe accepts may go into the input slot; the slot and player
     * are not consulted.
     */
    @Override
    public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        return KitchenMeltingPot.melting(KitchenMeltingPot.recipes(station.level()), stack).isPresent();
    }

    public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
        if (pot == null) {
            return;
        }
        // A missing from key means the cursor stack, encoded as -1; a present key is an inventory
        // slot index.
        int from = data.contains(MeltingPotStation.FROM) ? data.getInt(MeltingPotStation.FROM) : -1;
        switch (action) {
            case MeltingPotStation.ACTION_PUT -> put(station, player, from);
            case MeltingPotStation.ACTION_DRAW -> draw(player, from, data.getBoolean(MeltingPotStation.ALL));
            case MeltingPotStation.ACTION_FILL -> fill(station, player, data);
            default -> {}
        }
        // The state is refreshed even for an unknown action, so the screen sees any change at
        // once.
        refresh(station);
    }

    /**
     * A negative index means the carried stack. An index at or past the main inventory size yields
     * EMPTY, so armor or offhand slots are never read.
     */
    private static ItemStack held(Player player, int from) {
        return from < 0 ? player.inventoryMenu.getCarried()
                : from < Inventory.INVENTORY_SIZE ? player.getInventory().getItem(from) : ItemStack.EMPTY;
    }

    /**
     * Writes the stack back to wherever held() read it from, marking the inventory changed when it
     * is a slot.
     */
    private static void putBack(Player player, int from, ItemStack left) {
        if (from < 0) {
            player.inventoryMenu.setCarried(left);
        } else {
            player.getInventory().setItem(from, left);
            player.getInventory().setChanged();
        }
    }

    /**
     * Whatever the inventory cannot take is dropped at the player; an empty stack is ignored.
     */
    private static void give(Player player, ItemStack stack) {
        if (!stack.isEmpty() && !player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /** Puts the held stack into the pot when it melts; otherwise draws the melt into it. */
    private void put(StationContext station, Player player, int from) {
        ItemStack stack = held(player, from);
        if (stack.isEmpty()) {
            return;
        }
        // A stack that does not melt is treated as containers, so the same action both feeds the
        // pot and draws from it.
        if (KitchenMeltingPot.melting(KitchenMeltingPot.recipes(station.level()), stack).isEmpty()) {
            draw(player, from, false);
            return;
        }
        // The leftover replaces the held stack; when nothing fit, the unchanged stack is written
        // back.
        putBack(player, from, moveIn(stack));
    }

    /** Moves what fits onto the pot's input, only onto the same item. Returns what found no
     *  room. */
    private ItemStack moveIn(ItemStack stack) {
        ItemStack there = pot.handson$input();
        // Mixing is refused: a different item, or the same item with other components, stays with
        // the player.
        if (!there.isEmpty() && !ItemStack.isSameItemSameComponents(there, stack)) {
            return stack;
        }
        // Example: holding 10 with 60 of the same item in the pot and a max of 64 moves 4 and
        // returns 6.
        int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - there.getCount());
        if (moved <= 0) {
            return stack;
        }
        // The pot receives a new stack rather than the held one, so the player's stack and the
        // pot's never share an object.
        pot.handson$setInput(there.isEmpty() ? stack.copyWithCount(moved)
                : there.copyWithCount(there.getCount() + moved));
        return stack.copyWithCount(stack.getCount() - moved);
    }

    /** Draws the melt into the held containers, one or all; a last container on the cursor
     *  is replaced by what it filled, others go to the inventory. */
    private void draw(Player player, int from, boolean all) {
        ItemStack containers = held(player, from);
        // One container, or the whole held stack when all is set; the loop stops early once the
        // pot gives nothing back.
        int times = all ? containers.getCount() : 1;
        for (int i = 0; i < times && !containers.isEmpty(); i++) {
            // One container at a time. An empty result means nothing was drawn, and the held stack
            // is left as it was.
            ItemStack full = pot.handson$draw(containers.copyWithCount(1));
            if (full.isEmpty()) {
                return;
            }
            containers = containers.copyWithCount(containers.getCount() - 1);
            // When the last container leaves the cursor, the filled item takes its place instead
            // of going to the inventory.
            if (containers.isEmpty() && from < 0) {
                putBack(player, from, full);
                return;
            }
            // Otherwise the remaining containers are written back first, then the filled item is
            // given, dropping if the inventory is full.
            putBack(player, from, containers);
            give(player, full);
        }
    }

    /** Fills the input from the inventory with what the chosen recipe melts: one item, or
     *  as many as fit. */
    private void fill(StationContext station, Player player, CompoundTag data) {
        // The recipe is found by comparing the string form of its id; an unknown or missing id
        // does nothing.
        String id = data.getString(MeltingPotStation.DISH);
        KitchenMeltingPot.recipes(station.level()).stream()
                .filter(recipe -> recipe.id().toString().equals(id)).findFirst().ifPresent(recipe -> {
                    Inventory inventory = player.getInventory();
                    boolean all = data.getBoolean(MeltingPotStation.ALL);
                    for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
                        ItemStack stack = inventory.getItem(slot);
                        if (stack.isEmpty() || !recipe.input().test(stack)) {
                            continue;
                        }
                        // A different item in the pot goes back to the player first.
                        ItemStack there = pot.handson$input();
                        if (!there.isEmpty() && !ItemStack.isSameItemSameComponents(there, stack)) {
                            give(player, there);
                            pot.handson$setInput(ItemStack.EMPTY);
                        }
                        // With all set the whole inventory stack is offered; otherwise a single
                        // item is offered.
                        ItemStack left = moveIn(all ? stack : stack.copyWithCount(1));
                        // Example: offering 10 with room for 4 leaves 6, so moved is 4 and the
                        // slot keeps 6.
                        int moved = (all ? stack.getCount() : 1) - left.getCount();
                        inventory.setItem(slot, stack.copyWithCount(stack.getCount() - moved));
                        if (!all && moved > 0) {
                            break; // one item was asked for
                        }
                        // Stops scanning once the input reaches its max stack size, since later
                        // slots could add nothing.
                        if (pot.handson$input().getCount() >= pot.handson$input().getMaxStackSize()) {
                            break; // the input is full
                        }
                    }
                    inventory.setChanged();
                });
    }

    /**
     * Mirrors the pot into the station state: cook progress, the melt tank, and the time
     * left, fluid and heat as data, each written only when it changes.
     */
    private void refresh(StationContext station) {
        if (pot == null) {
            return;
        }
        StationState state = station.state();
        int time = pot.handson$cookTime();
        int total = pot.handson$cookTimeTotal();
        // Progress is time over total, clamped to 0–1, and 0 whenever either count is not
        // positive.
        state.setControl(MeltingPotStation.PROGRESS, time > 0 && total > 0
                ? Mth.clamp((float) time / total, 0f, 1f) : 0f);
        // The melt on the tank's 0–100 scale of the pot's 6000.
        int amount = Math.round(pot.handson$amount() * 100f / 6000f);
        // Any melt at all shows at least 1. A pot amount of 20 rounds to 0 but still shows 1, 3000
        // shows 50, and amounts above 6000 are capped at 100.
        TankContents melt = amount <= 0 && pot.handson$amount() <= 0
                ? TankContents.EMPTY
                : TankContents.of(MELTED_LIQUID, Math.max(1, Math.min(100, amount)));
        // Written only on change, so an unchanged tank is not set again on every tick.
        if (!state.getTank(MeltingPotStation.MELT).equals(melt)) {
            state.setTank(MeltingPotStation.MELT, melt);
        }
        // Ticks left, rounded up to whole seconds.
        CompoundTag own = state.data().copy();
        // Example: total 200 and time 150 leave 50 ticks, which is 2.5 seconds rounded up to 3, so
        // left is 60.
        int left = time > 0 && total > time ? Mth.ceil((total - time) / 20f) * 20 : 0;
        // An empty fluid is stored as an empty string, matching the default the comparison below
        // reads.
        String fluid = pot.handson$fluid() == Fluids.EMPTY ? ""
                : BuiltInRegistries.FLUID.getKey(pot.handson$fluid()).toString();
        boolean heated = pot.handson$isHeated();
        // All three values are rewritten together when any one differs. They go into a copy of the
        // existing data, so other keys are kept.
        if (own.getInt(MeltingPotStation.LEFT) != left
                || !own.getString(MeltingPotStation.FLUID).equals(fluid)
                || own.getBoolean(MeltingPotStation.HEATED) != heated) {
            own.putInt(MeltingPotStation.LEFT, left);
            own.putString(MeltingPotStation.FLUID, fluid);
            own.putBoolean(MeltingPotStation.HEATED, heated);
            state.setData(own);
        }
    }
}

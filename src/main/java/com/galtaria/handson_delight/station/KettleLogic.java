/*
 * Drives a kettle station from the kettle block entity, reached through the KitchenKettle handson$
 * accessors. The constructor binds the kettle's own item slots as the station's ingredient slots,
 * so station edits write straight into the block entity. On each tick the server re-lays the
 * ingredients for the best matching recipe, and both sides copy the kettle's timers, heat, boil,
 * lid, fluid and fill level into controls, data and the tank through refresh(). Custom actions set
 * the lid, serve into or pour from a vessel at the spout or mouth, and fill a chosen recipe's
 * ingredients from the player's inventory; uses also emit an effect describing the fluid moved.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.handson_delight.HandsOnDelight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The behavior behind {@link KettleStation}'s station: the kettle's ingredient
 * slots bound to the station, the drink shown as a tank, the brewing state
 * published as controls, and the lid, pour, serve and fill actions.
 */
public final class KettleLogic implements StationLogic {
    /**
     * The constructor casts the station's block entity to KitchenKettle, so the station must sit
     * on a block entity that implements it.
     */
    private final KitchenKettle kettle;
    private final SlotStorage ingredients;
    /** The recipe last filled, preferred when arranging. */
    private ResourceLocation wanted;

    private static final int FILL_MOST = 16;

    public KettleLogic(StationContext station) {
        kettle = (KitchenKettle) station.blockEntity();
        // A live view, not a copy: size, get and set go straight to the kettle, so the slot count
        // follows handson$ingredients() on every call.
        ingredients = new SlotStorage() {
            @Override public int size() { return kettle.handson$ingredients(); }
            @Override public ItemStack get(int slot) { return kettle.handson$getItem(slot); }
            @Override public void set(int slot, ItemStack stack) { kettle.handson$setItem(slot, stack); }
        };
        station.state().bindSlots(KettleStation.INGREDIENTS, ingredients);
    }

    @Override
    public void onOpen(StationContext station, Player player) {
        refresh(station);
    }

    @Override
    public void onClose(StationContext station, Player player) {
        // The lid and the user list are changed only on the server.
        if (station.level().isClientSide()) return;
        // When the lid is kept in the block, closing the UI leaves it as it is.
        if (kettle.handson$lidInBlock()) return;
        // Close the lid only when the last user leaves.
        if (station.users().stream().allMatch(user -> user == player)) {
            // allMatch is also true for an empty user list, so the lid closes in that case too.
            kettle.handson$setOpen(false);
            refresh(station);
        }
    }

    @Override
    public void tick(StationContext station) {
        // Arranging runs only on the server; refresh runs on both sides, so the client's controls
        // track the kettle every tick.
        if (!station.level().isClientSide()) arrange(station);
        refresh(station);
    }

    @Override
    public void onSlotChanged(StationContext station, SlotRef slot) {
        // Any slot edit re-arranges at once rather than waiting for the next tick.
        if (!station.level().isClientSide()) arrange(station);
    }

    /** Lays the ingredients out in the slots by the best matching recipe. */
    private void arrange(StationContext station) {
        // With handson$perSlot() equal to 1, no re-arranging is done.
        if (kettle.handson$perSlot() == 1) return;
        List<ItemStack> kinds = StationRecipes.kinds(ingredients);
        // An empty kettle also forgets the last filled recipe, so the next arrangement starts
        // without a preference.
        if (kinds.isEmpty()) {
            wanted = null;
            return;
        }
        List<StationRecipes.Candidate<KitchenKettle.Brewing>> candidates = candidates();
        List<ItemStack> inKettle = new ArrayList<>();
        for (int slot = 0; slot < ingredients.size(); slot++) inKettle.add(ingredients.get(slot));
        // found is the recipe the current contents already read as; it and wanted are both passed
        // to choose(), and a null choice leaves the slots untouched.
        StationRecipes.Candidate<KitchenKettle.Brewing> found = StationRecipes.reads(candidates, inKettle);
        StationRecipes.Choice<KitchenKettle.Brewing> choice = StationRecipes.choose(candidates, kinds,
                kettle.handson$ingredients(), wanted, found == null ? null : found.id(), false);
        if (choice != null) StationRecipes.lay(ingredients, kinds, choice.parts());
    }

    /** Recipes whose base fluid matches the kettle's fluid, or all of them when it is empty. */
    private List<StationRecipes.Candidate<KitchenKettle.Brewing>> candidates() {
        Fluid fluid = kettle.handson$fluid();
        // With an empty kettle every recipe is a candidate; otherwise only those whose base fluid
        // isSame as the fluid in the kettle.
        List<KitchenKettle.Brewing> recipes = kettle.handson$recipes().stream()
                .filter(brewing -> fluid == Fluids.EMPTY || brewing.base().isSame(fluid))
                .toList();
        return StationRecipes.candidates(recipes, KitchenKettle.Brewing::id, KitchenKettle.Brewing::ingredients);
    }

    public static boolean matches(KitchenKettle.Brewing brewing, List<ItemStack> inKettle) {
        return StationRecipes.matches(brewing.ingredients(), inKettle);
    }

    @Override
    public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        // Items are accepted only while the lid is open, and never a stack the kettle counts as a
        // vessel.
        return kettle.handson$isOpen() && !kettle.handson$isVessel(stack);
    }

    @Override
    public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
        if (KettleStation.ACTION_LID.equals(action)) {
            // The lid is set from the OPEN flag rather than toggled, so repeating the action is
            // harmless.
            kettle.handson$setOpen(data.getBoolean(KettleStation.OPEN));
        } else if (KettleStation.ACTION_USE.equals(action)) {
            // Any AT value other than SPOUT, including a missing one, is handled as the mouth.
            boolean spout = KettleStation.SPOUT.equals(data.getString(KettleStation.AT));
            // The mouth needs the lid open; the spout works either way.
            if (!spout && !kettle.handson$isOpen()) return;
            // Serving from the inventory is only offered at the spout; at the mouth the flag is
            // ignored.
            if (spout && data.getBoolean(KettleStation.FROM_INVENTORY)) {
                serveFromInventory(station, player, data.getBoolean(KettleStation.ALL));
            } else {
                // -1 is the carried cursor stack, any other number an inventory slot.
                useCarried(station, player, spout,
                        data.getBoolean(KettleStation.ALL),
                        data.contains(KettleStation.FROM) ? data.getInt(KettleStation.FROM) : -1);
            }
        } else if (KettleStation.ACTION_FILL.equals(action)) {
            // tryParse gives null for a malformed id, which matches no recipe; the lid is still
            // opened and the state refreshed. ALL asks for 16 recipe sets, otherwise 1.
            ResourceLocation id = ResourceLocation.tryParse(data.getString(KettleStation.DISH));
            kettle.handson$setOpen(true);
            kettle.handson$recipes().stream()
                    .filter(brewing -> brewing.id().equals(id))
                    .findFirst()
                    .ifPresent(brewing -> fill(player, brewing, data.getBoolean(KettleStation.ALL) ? FILL_MOST : 1));
        }
        // Reached by every action except a mouth use with the lid closed, which returns before
        // this point.
        refresh(station);
    }

    /** Serves into or pours from the carried stack, or the stack in inventory slot {@code from}. */
    private void useCarried(StationContext station, Player player, boolean spout, boolean all, int from) {
        // Only main-inventory indices 0 to 35 are used; larger indices end the call, and negative
        // ones mean the cursor stack.
        if (from >= 36) return;
        ItemStack carried = from >= 0 ? player.getInventory().getItem(from) : player.inventoryMenu.getCarried();
        // The spout serves into the stack and the mouth pours from it; a stack that can't do the
        // chosen one ends the call with no effect.
        if (spout ? !kettle.handson$canServe(carried) : !kettle.handson$canPour(carried)) return;
        Fluid before = kettle.handson$fluid();
        int amount = kettle.handson$amount();
        // The vessel is copied before useWhile shrinks the held stack, so the effect can still
        // name it after the last one is used.
        ItemStack vessel = carried.copyWithCount(1);
        List<ItemStack> back = useWhile(carried, spout, all);
        // The first result takes the emptied slot; the rest go to the inventory or are dropped.
        boolean handFree = carried.isEmpty();
        for (ItemStack take : back) {
            if (handFree) {
                putBack(player, from, take);
                handFree = false;
            } else if (!player.getInventory().add(take)) {
                player.drop(take, false);
            }
        }
        // When the stack ran out and nothing came back, the slot is cleared explicitly.
        if (handFree) putBack(player, from, ItemStack.EMPTY);
        // The fluid is read before a serve and after a pour, so a serve that drains the kettle or
        // a pour into an empty one still names a fluid; the amount is the absolute change, e.g.
        // 1000 before and 750 after gives 250.
        station.effect(spout ? KettleStation.EFFECT_SERVED : KettleStation.EFFECT_POURED,
                spout ? KettleStation.SPOUT : KettleStation.MOUTH,
                used(spout ? before : kettle.handson$fluid(),
                        Math.abs(kettle.handson$amount() - amount), vessel, back.size()));
    }

    /** Puts a stack into inventory slot {@code from}, or onto the cursor when it is negative. */
    static void putBack(Player player, int from, ItemStack stack) {
        if (from >= 0) {
            player.getInventory().setItem(from, stack);
        } else {
            player.inventoryMenu.setCarried(stack);
        }
    }

    /** Uses one item at a time, repeating while {@code all} is set and the stack still qualifies. */
    private List<ItemStack> useWhile(ItemStack held, boolean spout, boolean all) {
        // Each pass uses one item and keeps what useOne returns; an empty return stops the loop.
        // For example, with all set and three qualifying items held, up to three results are
        // collected.
        List<ItemStack> out = new ArrayList<>();
        for (;;) {
            ItemStack back = kettle.handson$useOne(held);
            if (back.isEmpty()) break;
            out.add(back);
            if (!all || held.isEmpty() || !(spout ? kettle.handson$canServe(held) : kettle.handson$canPour(held))) break;
        }
        return out;
    }

    /** Serves into the first fitting container in the player's inventory. */
    private void serveFromInventory(StationContext station, Player player, boolean all) {
        // Skipped while the cursor holds a stack.
        if (!player.inventoryMenu.getCarried().isEmpty()) return;
        int slot = containerSlot(kettle, player.getInventory());
        if (slot < 0) return;
        ItemStack container = player.getInventory().getItem(slot);
        ItemStack vessel = container.copyWithCount(1);
        Fluid before = kettle.handson$fluid();
        int amount = kettle.handson$amount();
        List<ItemStack> back = useWhile(container, true, all);
        // Results always go to the inventory or are dropped; the container's own slot keeps
        // whatever useOne left in it.
        for (ItemStack take : back) {
            if (!player.getInventory().add(take)) player.drop(take, false);
        }
        player.getInventory().setChanged();
        station.effect(KettleStation.EFFECT_SERVED, KettleStation.SPOUT,
                used(before, Math.abs(kettle.handson$amount() - amount), vessel, back.size()));
    }

    /** Effect data: the vessel, the fluid, the amount moved and the number of results. */
    private static CompoundTag used(Fluid fluid, int millibuckets, ItemStack vessel, int count) {
        // An empty fluid is written as an empty string instead of a registry key.
        CompoundTag data = new CompoundTag();
        data.putString(KettleStation.VESSEL, BuiltInRegistries.ITEM.getKey(vessel.getItem()).toString());
        data.putString(KettleStation.FLUID, fluid == Fluids.EMPTY ? "" : BuiltInRegistries.FLUID.getKey(fluid).toString());
        data.putInt(KettleStation.AMOUNT, millibuckets);
        data.putInt(KettleStation.COUNT, count);
        return data;
    }

    /** The selected slot first, then the main inventory in index order; -1 if none fits. */
    public static int containerSlot(KitchenKettle kettle, Inventory inventory) {
        // The selected hotbar stack wins, and inventory.selected, its index, is returned; a bucket
        // is never picked.
        if (offerable(kettle, inventory.getSelected())) return inventory.selected;
        for (int slot = 0; slot < 36; slot++) {
            if (offerable(kettle, inventory.getItem(slot))) return slot;
        }
        return -1;
    }

    /** Any stack the kettle can serve into, except a bucket. */
    private static boolean offerable(KitchenKettle kettle, ItemStack stack) {
        return !stack.is(Items.BUCKET) && kettle.handson$canServe(stack);
    }

    /** Moves the recipe's ingredients from the player's inventory into the kettle. */
    private void fill(Player player, KitchenKettle.Brewing brewing, int sets) {
        // Empty recipe ingredients are filtered out, and the kettle's current kinds are passed
        // along with its slot count and per-slot limit.
        int perSlot = kettle.handson$perSlot();
        StationRecipes.Filled filled = StationRecipes.fill(player.getInventory(),
                brewing.ingredients().stream().filter(it -> !it.isEmpty()).toList(),
                StationRecipes.kinds(ingredients), kettle.handson$ingredients(), sets, perSlot);
        // A null result leaves both the slots and the preferred recipe as they were.
        if (filled != null) {
            wanted = brewing.id();
            StationRecipes.lay(ingredients, filled.kinds(), filled.parts(), perSlot);
        }
    }

    private void refresh(StationContext station) {
        StationState state = station.state();
        ContainerData data = kettle.handson$data();
        // Data slot 0 is read as the elapsed time and slot 1 as the total; progress is their ratio
        // clamped to 0–1, e.g. 600 of 2400 gives 0.25, and 0 when no total is set.
        int time = data.get(0);
        int maxTime = data.get(1);
        state.setControl(KettleStation.PROGRESS, maxTime > 0 ? Mth.clamp((float) time / maxTime, 0f, 1f) : 0f);
        state.setControl(KettleStation.HEATED, kettle.handson$isHeated() ? 1f : 0f);
        // A negative boil value is shown as fully boiled.
        float boil = kettle.handson$boil();
        state.setControl(KettleStation.BOIL, boil < 0f ? 1f : boil);
        // The server always writes the lid control; a client writes it only when the lid is kept
        // in the block, and otherwise leaves the value alone.
        if (kettle.handson$lidInBlock() || !station.level().isClientSide()) {
            state.setControl(KettleStation.LID, kettle.handson$isOpen() ? 1f : 0f);
        }
        // The station data is copied, updated and set back whole, so keys this method doesn't
        // write are kept.
        CompoundTag own = state.data().copy();
        own.putString(KettleStation.FLUID, kettle.handson$fluid() == Fluids.EMPTY ? ""
                : BuiltInRegistries.FLUID.getKey(kettle.handson$fluid()).toString());
        // Remaining ticks, rounded up to whole seconds.
        int ticksToBoil = kettle.handson$ticksToBoil();
        // Only shown once a total exists and brewing has started or boiling is still pending; e.g.
        // 5 ticks to boil, a total of 100 and 40 elapsed give 65 ticks, 3.25 seconds, rounded up
        // to 4 and stored as 80.
        own.putInt(KettleStation.LEFT,
                (maxTime > 0 && (time > 0 || ticksToBoil > 0))
                        ? Mth.ceil((ticksToBoil + maxTime - time) / 20f) * 20 : 0);
        state.setData(own);
        // Capacity is at least 1 so the division can't be by zero; the tank shows the fill as a
        // 0–100 share, e.g. 750 of 1000 gives 75, under a fallback id while the kettle is empty.
        int capacity = Math.max(1, kettle.handson$capacity());
        ResourceLocation liquid = kettle.handson$fluid() == Fluids.EMPTY ? HandsOnDelight.id("drink")
                : BuiltInRegistries.FLUID.getKey(kettle.handson$fluid());
        state.setTank(KettleStation.DRINK, TankContents.of(liquid, Math.round(100f * kettle.handson$amount() / capacity)));
    }
}

/*
 * Runs a baking oven as a station with a door, a nine-slot tray and one served slot. Opening the
 * station, a lay action or an idle tick decides whether the door stands open, and the door gates
 * every hand in the tray. While the door is open, tick holds the bake's progress still. Tray
 * writes lead to arrange, which re-lays loose recipes through StationRecipes; the tray() storage
 * sets a flag so its own writes don't start another arrange. Fill actions pull whole recipe sets
 * from the player's inventory, capped by the room left in the served slot. Each tick publishes the
 * progress and the ticks left through refresh.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The oven's station rules: the door opens for loading, an open door holds
 * the bake, and the tray can be laid and filled from the inventory.
 */
public final class OvenLogic implements StationLogic {
    /**
     * Used as the cap on sets when a fill action carries the ALL flag; otherwise a fill loads one
     * set.
     */
    private static final int FILL_MOST = 16; // the most sets one "all" fill loads

    /**
     * May be null when the station's block entity is not a kitchen oven, so the entry points check
     * it before touching the inventory.
     */
    private final CulturalOven oven;
    /** The progress the bake is held at while the door stands open. */
    private int heldAt = -1;
    private boolean arranging; // set while the tray is written by arranging, so it doesn't re-arrange
    /**
     * Passed to StationRecipes.choose as the preferred dish when arranging; cleared when the tray
     * holds nothing.
     */
    private ResourceLocation picked; // the loose dish last filled

    /**
     * Inventory slots 0 to 8 are bound as the ingredient group and slot 9 as the served group, so
     * SERVED_SLOT index 0 is oven slot 9.
     */
    public OvenLogic(StationContext station) {
        this.oven = KitchenOven.of(station.blockEntity());
        StationState state = station.state();
        state.bindSlots("ingredients", storage(oven, 0, 9));
        state.bindSlots("served", storage(oven, 9, 1));
    }

    /** A view of a run of the oven's inventory. */
    private static SlotStorage storage(CulturalOven oven, int start, int count) {
        // Offsets every index by start, so index 0 of the served view reads oven slot 9; with no
        // oven, reads give EMPTY and writes are dropped.
        return new SlotStorage() {
            @Override public int size() {
                return count;
            }

            @Override public ItemStack get(int index) {
                return oven == null ? ItemStack.EMPTY : oven.item(start + index);
            }

            @Override public void set(int index, ItemStack stack) {
                if (oven != null) oven.setItem(start + index, stack);
            }
        };
    }

    // ========== DOOR ==========
    // Opening the station opens the door only while nothing is baking.

    @Override public void onOpen(StationContext station, Player player) {
        // A bake in progress keeps the door shut when someone opens the station; refresh runs
        // either way so the readings are current at once.
        if (oven != null && oven.ticks() == 0) setDoor(station, true);
        if (oven != null) refresh(station);
    }

    /**
     * allMatch is also true for an empty user list, so the door shuts when the leaving player is
     * the only one left or nobody is listed.
     */
    @Override public void onClose(StationContext station, Player player) {
        // It shuts when the last user leaves.
        if (oven != null && station.users().stream().allMatch(u -> u == player) && isOpen(station)) {
            setDoor(station, false);
        }
    }

    /**
     * Door and hold logic run only on the server; the client side only refreshes its readings.
     */
    @Override public void tick(StationContext station) {
        if (oven == null) return;
        if (!station.level().isClientSide) {
            // Nobody at the station: shut the door.
            if (station.users().isEmpty() && isOpen(station)) setDoor(station, false);
            holdWhileOpen(station);
        }
        refresh(station);
    }

    /** Whether the door stands open. */
    public static boolean isOpen(StationContext station) {
        // The door control is stepped between 0 and 1 in a single step, so 0.5 splits shut from
        // open.
        return station.state().getControl(OvenStation.DOOR) > 0.5f;
    }

    /** Swings the door and the block's open state with it. */
    private void setDoor(StationContext station, boolean open) {
        // The control is set first so isOpen reflects the new state even when the block has no
        // OPEN property.
        station.state().setControl(OvenStation.DOOR, open ? 1f : 0f);
        BlockState state = station.level().getBlockState(station.pos());
        // The block is only rewritten when its OPEN value differs, so repeated calls cause no
        // extra block updates; flag 3 is the usual notify-and-sync update.
        if (state.hasProperty(BlockStateProperties.OPEN)
                && state.getValue(BlockStateProperties.OPEN) != open) {
            station.level().setBlock(station.pos(),
                    state.setValue(BlockStateProperties.OPEN, open), 3);
        }
    }

    /** While the door is open the bake cannot advance. */
    private void holdWhileOpen(StationContext station) {
        // Shutting the door clears the hold, so the next opening captures a fresh progress value.
        if (!isOpen(station)) {
            heldAt = -1;
            return;
        }
        // Hold at the progress when the door opened, or lower if the bake
        // has since dropped back.
        int time = oven.ticks();
        // Example: the door opens at progress 40, so heldAt becomes 40; if the oven advances to
        // 41, it is set back to 40; if progress falls to 10, heldAt follows it down to 10.
        if (heldAt < 0 || time < heldAt) heldAt = time;
        if (time != heldAt) oven.setTicks(heldAt);
    }

    // ========== MAY A HAND ==========

    @Override public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack held) {
        // Only through an open door.
        return isOpen(station);
    }

    /**
     * Taking follows the same rule as placing: only through an open door.
     */
    @Override public boolean mayTake(StationContext station, Player player, SlotRef slot) {
        return isOpen(station);
    }

    @Override public void onTaken(StationContext station, Player player, SlotRef slot, ItemStack stack) {
        // Taking the served dish counts as crafting it.
        if (slot.equals(OvenStation.SERVED_SLOT)) stack.onCraftedBy(station.level(), player, stack.getCount());
    }

    /**
     * The actions arrive with a data tag: door reads the OPEN boolean, lay reads the FROM
     * inventory index, and fill reads a DISH recipe id and the ALL flag.
     */
    @Override
    public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
        if (oven == null) return;
        if (OvenStation.ACTION_DOOR.equals(action)) {
            setDoor(station, data.getBoolean(OvenStation.OPEN));
        } else if (OvenStation.ACTION_LAY.equals(action)) {
            // Laying into an idle oven opens its door.
            if (!isOpen(station) && oven.ticks() == 0) setDoor(station, true);
            // A baking oven with its door shut stays shut, so nothing is laid into it.
            if (isOpen(station)) lay(player, data.getInt(OvenStation.FROM));
        } else if (OvenStation.ACTION_FILL.equals(action)) {
            // tryParse returns null for a malformed id, which no recipe id equals, so an unknown
            // dish does nothing and leaves the door as it was.
            ResourceLocation id = ResourceLocation.tryParse(data.getString(OvenStation.DISH));
            CulturalOven.recipesOf(station.level()).stream()
                    .filter(b -> b.id().equals(id)).findFirst().ifPresent(baking -> {
                        // Filling opens the door.
                        setDoor(station, true);
                        // Unlike laying, a fill opens the door even while something bakes.
                        fill(player, baking, data.getBoolean(OvenStation.ALL) ? FILL_MOST : 1);
                    });
        }
    }

    /** Moves one inventory stack onto the tray, merging with a matching stack first. */
    private void lay(Player player, int from) {
        Inventory inventory = player.getInventory();
        // Only the 36 main inventory slots are accepted; other indexes are ignored.
        if (from < 0 || from >= 36) return;
        ItemStack held = inventory.getItem(from);
        if (held.isEmpty()) return;

        // The first pass looks for a matching stack with room, and the second pass for the first
        // empty slot, each skipped once a place is found; a full tray with no matching room lays
        // nothing.
        int place = -1;
        for (int slot = 0; slot < 9 && place < 0; slot++) {
            ItemStack there = oven.item(slot);
            if (ItemStack.isSameItemSameComponents(there, held)
                    && there.getCount() < there.getMaxStackSize()) {
                place = slot; // a matching stack with room first
            }
        }
        for (int slot = 0; slot < 9 && place < 0; slot++) {
            if (oven.item(slot).isEmpty()) place = slot;
        }
        if (place < 0) return;

        ItemStack there = oven.item(place);
        // Example: holding 10 with 60 of a 64 stack on the tray moves 4 and leaves 6 in hand; onto
        // an empty slot the whole 10 moves.
        int moved = Math.min(held.getCount(), held.getMaxStackSize() - there.getCount());
        oven.setItem(place, there.isEmpty() ? held.copyWithCount(moved) : there.copyWithCount(there.getCount() + moved));
        held.shrink(moved);
        inventory.setChanged();
        // The tray is re-arranged after every lay so loose recipes stay in their laid-out form.
        arrange(player.level());
    }

    // ========== TRAY ==========

    @Override public void onSlotChanged(StationContext station, SlotRef slot) {
        // Only ingredient-slot changes re-arrange; taking from the served slot leaves the tray as
        // it is.
        if (oven != null && slot.group().equals(OvenStation.INGREDIENTS)) arrange(station.level());
    }

    /** The nine tray slots, written without triggering another arrange. */
    private SlotStorage tray() {
        // Writes go straight to the oven's slots 0 to 8 with the arranging flag set, so any
        // arrange reached during a write returns at once.
        return new SlotStorage() {
            @Override public int size() {
                return 9;
            }

            @Override public ItemStack get(int index) {
                return oven.item(index);
            }

            @Override public void set(int index, ItemStack stack) {
                arranging = true;
                try {
                    oven.setItem(index, stack);
                } finally {
                    arranging = false;
                }
            }
        };
    }

    /**
     * Lays out the tray for the chosen loose recipe, preferring the dish last
     * filled and the one the tray already matches. A tray that already makes a
     * shaped recipe is left alone.
     */
    private void arrange(Level level) {
        // Skipping while the flag is set keeps the laying done below from recursing into another
        // arrange.
        if (arranging) return;
        SlotStorage tray = tray();
        List<ItemStack> kinds = StationRecipes.kinds(tray);
        if (kinds.isEmpty()) {
            picked = null;
            return;
        }
        ItemStack[] grid = new ItemStack[9];
        for (int slot = 0; slot < grid.length; slot++) grid[slot] = oven.item(slot);

        List<KitchenOven.Baking> recipes = CulturalOven.recipesOf(level);
        Optional<KitchenOven.Baking> now = KitchenOven.matching(recipes, grid);
        // A tray already matching a shaped recipe keeps its layout, since moving items would break
        // the shape.
        if (now.isPresent() && now.get().isShaped()) return;

        // Only loose recipes are candidates for arranging.
        List<KitchenOven.Baking> loose = recipes.stream().filter(b -> !b.isShaped()).toList();
        // The current match's id, if any, is passed alongside picked so the chooser can keep the
        // dish the tray already makes; a null choice leaves the tray untouched.
        StationRecipes.Choice<KitchenOven.Baking> choice = StationRecipes.choose(
                StationRecipes.candidates(loose, KitchenOven.Baking::id, KitchenOven.Baking::ingredients),
                kinds, 9, picked, now.map(KitchenOven.Baking::id).orElse(null), false);
        if (choice != null) StationRecipes.lay(tray, kinds, choice.parts());
    }

    // ========== FILLING ==========

    /**
     * Fills the tray with up to {@code sets} sets of the recipe from the
     * player's inventory. Shaped recipes go into their grid places; loose ones
     * are handed to {@link #fillLoose}.
     */
    private void fill(Player player, KitchenOven.Baking recipe, int sets) {
        // Loose recipes are counted by kinds and parts instead of grid cells, so they take a
        // separate path.
        if (!recipe.isShaped()) {
            fillLoose(player, recipe, sets);
            return;
        }
        // Example: a full 2x2 recipe gives places 0, 1, 3 and 4, and wanted holds its four
        // non-empty ingredients in the same order, so wanted index i belongs at tray slot
        // places[i].
        int[] places = places(recipe);
        // Only the non-empty cells of a shaped recipe have places.
        List<Ingredient> wanted = recipe.isShaped()
                ? recipe.ingredients().stream().filter(i -> !i.isEmpty()).toList()
                : recipe.ingredients();
        if (places == null || wanted.isEmpty()) return;

        ItemStack[] onTray = new ItemStack[9];
        // The fill works on copies and writes back only when at least one set was taken, so a
        // partial search never changes the tray.
        for (int slot = 0; slot < onTray.length; slot++) onTray[slot] = oven.item(slot).copy();
        // Give up if the tray holds anything out of place.
        for (int slot = 0; slot < onTray.length; slot++) {
            // A tray slot that isn't a place must be empty, and a place may only hold what its
            // ingredient accepts; otherwise nothing is filled.
            int index = indexOf(places, slot);
            if (index < 0) { if (!onTray[slot].isEmpty()) return; }
            else if (!onTray[slot].isEmpty() && !wanted.get(index).test(onTray[slot])) return;
        }
        // Never fill more sets than the served slot can take.
        ItemStack output = oven.item(9);
        int room = output.isEmpty() ? recipe.result().getMaxStackSize()
                : ItemStack.isSameItemSameComponents(output, recipe.result())
                        ? output.getMaxStackSize() - output.getCount() : 0;
        // Example: result stack 64, one per craft, empty served slot gives room 64; with 3 sets
        // already on the tray and an all-fill of 16, most is min(16, 64 - 3) = 16. The max(1, ...)
        // applies before the subtraction, so most can reach zero or less and the loop never runs.
        int most = Math.min(sets, Math.max(1, room / Math.max(1, recipe.result().getCount())) - setsOnTray(onTray, places));

        Inventory inventory = player.getInventory();
        int done = 0;
        while (done < most) {
            // One item per place; stop when any place can't be supplied.
            int[] from = new int[wanted.size()];
            boolean found = true;
            for (int i = 0; i < from.length && found; i++) {
                // The from array is passed in so source can count pieces already reserved by
                // earlier places in the same set.
                from[i] = source(inventory, wanted.get(i), onTray[places[i]], from, i);
                found = from[i] >= 0;
            }
            if (!found) break;
            for (int i = 0; i < from.length; i++) {
                // Items are only removed once every place in the set has a source, so a set is
                // taken whole or not at all.
                ItemStack stack = inventory.removeItem(from[i], 1);
                if (onTray[places[i]].isEmpty()) onTray[places[i]] = stack;
                else onTray[places[i]].grow(1);
            }
            done++;
        }
        if (done > 0) {
            for (int place : places) oven.setItem(place, onTray[place]);
            inventory.setChanged();
        }
    }

    /**
     * Fills a loose recipe, counting the sets already on the tray and the
     * room left in the served slot.
     */
    private void fillLoose(Player player, KitchenOven.Baking recipe, int sets) {
        // Here most subtracts the servings the tray already holds, not the per-place minimum used
        // for shaped recipes.
        SlotStorage tray = tray();
        List<ItemStack> kinds = StationRecipes.kinds(tray);
        int[] parts = kinds.isEmpty() ? null : StationRecipes.parts(recipe.ingredients(), kinds);
        int already = parts == null ? 0 : StationRecipes.servings(kinds, parts);
        ItemStack output = oven.item(9);
        int room = output.isEmpty() ? recipe.result().getMaxStackSize()
                : ItemStack.isSameItemSameComponents(output, recipe.result())
                        ? output.getMaxStackSize() - output.getCount() : 0;
        // Example: room 64 with 2 results per craft gives 32 sets; 5 already on the tray leaves
        // 27, and an all-fill of 16 stays 16.
        int most = Math.min(sets, Math.max(1, room / Math.max(1, recipe.result().getCount())) - already);
        if (most <= 0) return;

        StationRecipes.Filled filled = StationRecipes.fill(player.getInventory(),
                recipe.ingredients(), kinds, 9, most);
        if (filled == null) return;
        // Remembering the dish makes the next arrange prefer it over other loose recipes the same
        // items could make.
        picked = recipe.id();
        StationRecipes.lay(tray, filled.kinds(), filled.parts());
        player.getInventory().setChanged();
    }

    /** Where each ingredient of the recipe belongs on the tray; null when it cannot be placed. */
    static int[] places(KitchenOven.Baking recipe) {
        // Recipe cells are read row by row with the recipe's own width, but tray slots use a width
        // of 3; example: cell (1,1) of a 2x2 recipe is index 3 in the recipe and slot 4 on the
        // tray.
        if (!recipe.isShaped()) {
            // Loose recipes take the first slots in order.
            int count = recipe.ingredients().size();
            if (count > 9) return null;
            int[] places = new int[count];
            for (int i = 0; i < count; i++) places[i] = i;
            return places;
        }
        // Anything wider or taller than the 3x3 tray cannot be placed, so callers give up on null.
        if (recipe.width() > 3 || recipe.height() > 3) return null;
        List<Integer> places = new ArrayList<>();
        for (int y = 0; y < recipe.height(); y++) {
            for (int x = 0; x < recipe.width(); x++) {
                if (!recipe.ingredients().get(x + y * recipe.width()).isEmpty()) {
                    places.add(x + y * 3); // shaped recipes sit in the tray's top-left corner
                }
            }
        }
        return places.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int indexOf(int[] places, int slot) {
        for (int i = 0; i < places.length; i++) if (places[i] == slot) return i;
        return -1;
    }

    /**
     * The sets already on the tray is the smallest count over all places, so one empty place makes
     * it 0; with no places it is also 0.
     */
    private static int setsOnTray(ItemStack[] onTray, int[] places) {
        int sets = Integer.MAX_VALUE;
        for (int place : places) sets = Math.min(sets, onTray[place].getCount());
        return sets == Integer.MAX_VALUE ? 0 : sets;
    }

    /**
     * An inventory slot holding an item the ingredient takes and that may
     * still join the place, counted over what earlier places pull too: two
     * places wanting the same item take two pieces, not one twice.
     */
    private static int source(Inventory inventory, Ingredient ingredient, ItemStack there, int[] taken, int index) {
        // A place already at its stack limit cannot take another item, so no slot is returned.
        if (!there.isEmpty() && there.getCount() >= there.getMaxStackSize()) return -1;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !ingredient.test(stack)) continue;
            // An occupied place only accepts the exact item and components it already holds, so it
            // stays one stack.
            if (!there.isEmpty() && !ItemStack.isSameItemSameComponents(there, stack)) continue;
            int wanted = 1;
            // Example: two places want wheat and slot 5 holds one; the first place takes slot 5,
            // the second needs two there, finds only one, and searches on.
            for (int earlier = 0; earlier < index; earlier++) if (taken[earlier] == slot) wanted++;
            if (stack.getCount() >= wanted) return slot;
        }
        return -1;
    }

    // ========== READINGS ==========

    /**
     * Publishes the bake's progress and the ticks left, rounded up to whole
     * seconds; both read zero while nothing bakes.
     */
    private void refresh(StationContext station) {
        StationState state = station.state();
        int time = oven.ticks();
        int total = oven.total();
        // Progress is the elapsed fraction, clamped to 0..1; example: 150 of 200 ticks reads 0.75.
        state.setControl(OvenStation.PROGRESS, time > 0 && total > 0
                ? Mth.clamp((float) time / total, 0f, 1f) : 0f);

        CompoundTag own = state.data().copy();
        // Example: 200 total and 150 elapsed leaves 50 ticks, 2.5 seconds, rounded up to 3 seconds
        // and stored as 60 ticks.
        int left = time > 0 && total > 0 ? Mth.ceil((total - time) / 20.0F) * 20 : 0;
        // The data tag is copied and only written back when the value changes, so unchanged
        // readings cause no update.
        if (own.getInt(OvenStation.LEFT) != left) {
            own.putInt(OvenStation.LEFT, left);
            state.setData(own);
        }
    }
}

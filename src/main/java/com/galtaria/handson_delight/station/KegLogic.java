/*
 * Runs the fermentation keg station on top of a keg block entity, covering slot rules, the lid,
 * tapping and pouring with vessels, filling a chosen recipe from the inventory, and the state the
 * screen reads. The constructor binds an ingredient window at the start of the keg's slots and
 * either a served slot at index 5 or a slot that always reads empty. Ingredient changes mark the
 * layout as unsorted, and the server tick re-arranges the ingredients for the best recipe,
 * preferring the last filled recipe in wanted. For kegs without a lid of their own, the tick also
 * closes the station lid when no one uses it and pins progress while it stays open. On both sides,
 * refresh copies progress, lid, temperature, fluid, time left and tank fill into station controls
 * and data.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.handson_delight.HandsOnDelight;

import java.util.List;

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
 * Station logic for the fermentation keg: ingredient and output slots, the lid, tapping and
 * pouring with vessels, filling ingredients for a chosen recipe from the inventory, and the
 * progress, temperature and tank state the screen shows.
 */
public final class KegLogic implements StationLogic {

    /** Most sets one fill action asks for. */
    private static final int FILL_MOST = 16;

    /**
     * The block entity is cast directly, so this logic only works on block entities that implement
     * KitchenKeg.
     */
    private final KitchenKeg keg;
    /**
     * The same window that is bound as "ingredients", kept so arranging and filling can read and
     * write it.
     */
    private final SlotStorage ingredients;
    /** The ingredients changed since they were last arranged. */
    private boolean unsorted;
    /** The recipe last filled for, preferred when arranging until the ingredients run out. */
    private ResourceLocation wanted;
    /** The fluid the ingredients were last arranged for. */
    private Fluid arrangedFor = Fluids.EMPTY;
    /** The progress time held while the lid is open; -1 when not holding. */
    private int heldAt = -1;

    public KegLogic(StationContext station) {
        this.keg = (KitchenKeg) station.blockEntity();
        StationState state = station.state();
        // Keg slots 0 up to the ingredient count form the ingredient group; the served output sits
        // at keg slot 5.
        ingredients = storage(keg, 0, keg.handson$ingredients());
        state.bindSlots("ingredients", ingredients);
        // Kegs without an output slot get one that always reads empty.
        state.bindSlots("served", keg.handson$hasOutput() ? storage(keg, 5, 1) : NO_OUTPUT);
    }

    /**
     * Reads empty and drops every write, so nothing can be placed in or taken from it.
     */
    private static final SlotStorage NO_OUTPUT = new SlotStorage() {
        @Override
        public int size() {
            return 1;
        }

        @Override
        public ItemStack get(int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public void set(int slot, ItemStack stack) {}
    };

    /** A block-entity window onto one of the keg's slot ranges. */
    private static SlotStorage storage(KitchenKeg keg, int offset, int size) {
        return new SlotStorage() {

            @Override
            public int size() {
                return size;
            }

            @Override
            public ItemStack get(int slot) {
                // Maps a group index to a keg index, so the served group's slot 0 reads keg slot
                // 5.
                return keg.handson$getItem(offset + slot);
            }

            @Override
            public void set(int slot, ItemStack stack) {
                keg.handson$setItem(offset + slot, stack);
            }
        };
    }

    @Override
    public void onOpen(StationContext station, Player player) {
        // Brings the keg's temperature up to date when it is opened.
        if (!station.level().isClientSide() && keg.handson$feelsWarmth()) keg.handson$feelTemperature();
        refresh(station);
    }

    @Override
    public void onClose(StationContext station, Player player) {
        // The last user to leave closes the lid.
        if (!station.level().isClientSide() && keg.handson$lidOff() != null && station.users().stream().allMatch(u -> u == player)) {
            setLid(station, false);
        }
    }

    @Override
    public void tick(StationContext station) {
        if (!station.level().isClientSide()) {
            // A null lidOff means the keg has no lid of its own and the station's "lid" control
            // stands in for it.
            if (keg.handson$lidOff() == null) {
                // Kegs without a lid of their own: close the station lid once nobody uses it, and
                // hold progress while it is open.
                if (station.users().isEmpty() && isOpen(station)) station.state().setControl("lid", 0f);
                holdWhileOpen(station);
            }
            // Forget the wanted recipe once the ingredients are gone.
            if (wanted != null && StationRecipes.kinds(ingredients).isEmpty()) wanted = null;
            // Re-arrange when the ingredients or the fluid changed.
            if (keg.handson$perSlot() > 1 && (unsorted || keg.handson$fluid() != arrangedFor)) {
                unsorted = false;
                arrangedFor = keg.handson$fluid();
                arrange();
            }
        }
        // Runs on the client as well, so the screen's controls follow the keg there too.
        refresh(station);
    }

    @Override
    public void onSlotChanged(StationContext station, SlotRef ref) {
        // Only ingredient changes on the server mark the layout for re-arranging; the served slot
        // never does.
        if (ref.group().equals("ingredients") && !station.level().isClientSide()) unsorted = true;
    }

    /** Lays the ingredients out for the best matching recipe. */
    private void arrange() {
        List<ItemStack> kinds = StationRecipes.kinds(ingredients);
        if (kinds.isEmpty()) return;
        java.util.List<ItemStack> inKeg = new java.util.ArrayList<>();
        for (int slot = 0; slot < ingredients.size(); slot++) inKeg.add(ingredients.get(slot));
        // The recipe the current layout already reads as, if any.
        StationRecipes.Candidate<KitchenKeg.Fermenting> reads = StationRecipes.reads(candidates(true), inKeg);

        // The id of the recipe the current layout reads as is passed along with wanted when
        // choosing the layout.
        StationRecipes.Choice<KitchenKeg.Fermenting> choice = StationRecipes.choose(
                candidates(false), kinds, keg.handson$ingredients(), wanted,
                reads == null ? null : reads.id(), false);
        if (choice != null) StationRecipes.lay(ingredients, kinds, choice.parts());
    }

    /**
     * The recipes for the keg's fluid as candidates. With an empty keg, {@code test} limits them
     * to recipes without a base fluid.
     */
    private List<StationRecipes.Candidate<KitchenKeg.Fermenting>> candidates(boolean test) {
        net.minecraft.world.level.material.Fluid fluid = keg.handson$fluid();
        List<KitchenKeg.Fermenting> recipes = keg.handson$recipes().stream()
                .filter(r -> fluid == net.minecraft.world.level.material.Fluids.EMPTY ? !test || r.base() == net.minecraft.world.level.material.Fluids.EMPTY
                        : r.base().isSame(fluid)).toList();
        return StationRecipes.candidates(recipes, KitchenKeg.Fermenting::id, KitchenKeg.Fermenting::ingredients);
    }

    /** Whether the lid control reads open. */
    public static boolean isOpen(StationContext station) {
        // The control is a float; anything above one half counts as open.
        return station.state().getControl("lid") > 0.5f;
    }

    private void setLid(StationContext station, boolean off) {
        // Updates both the keg's own lid and the station control, so refresh does not set the
        // control back.
        keg.handson$setLidOff(off);
        station.state().setControl("lid", off ? 1f : 0f);
    }

    /** Keeps the keg's progress time from advancing while the lid is open. */
    private void holdWhileOpen(StationContext station) {
        if (!isOpen(station)) {
            heldAt = -1;
            return;
        }
        int time = keg.handson$data().get(0);
        // Follows progress downward, for example a reset to 0, but never upward: open at time 40,
        // next tick 41 is set back to 40.
        if (heldAt < 0 || time < heldAt) heldAt = time;
        if (time != heldAt) keg.handson$data().set(0, heldAt);
    }

    /** Only an open keg takes items, and never a vessel. */
    @Override
    public boolean mayPlace(StationContext station, Player player, SlotRef target, ItemStack item) {
        // A vessel is never placed into a slot, even with the lid open.
        return isOpen(station) && !keg.handson$isVessel(item);
    }

    /** Kegs without a lid of their own allow taking at any time; others only while open. */
    @Override
    public boolean mayTake(StationContext station, Player player, SlotRef target) {
        return keg.handson$lidOff() == null || isOpen(station);
    }

    /** Taking the served output counts as crafting it and awards the keg's recipes. */
    @Override
    public void onTaken(StationContext station, Player player, SlotRef target, ItemStack stack) {
        // Only the served slot counts; taking ingredients back awards nothing.
        if (target.equals(KegStation.SERVED_SLOT)) {
            stack.onCraftedBy(station.level(), player, stack.getCount());
            keg.handson$awardRecipes(player);
        }
    }

    @Override
    public void onCustomAction(StationContext station, Player player, String action, CompoundTag body) {
        if ("lid".equals(action)) {
            // A body without "open" reads false and closes the lid.
            setLid(station, body.getBoolean("open"));
        } else if ("use".equals(action)) {
            boolean tap = "tap".equals(body.getString("at"));
            // Using the mouth needs the lid open; the tap does not.
            if (!tap && !isOpen(station)) return;
            // A tap from the inventory finds its own vessel instead of using a held stack.
            if (tap && body.getBoolean("from_inventory")) {
                tapFromInventory(station, player, body.getBoolean("all"));
            } else {
                useCarried(station, player, tap, body.getBoolean("all"),
                        body.contains("from") ? body.getInt("from") : -1);
            }
        } else if ("fill".equals(action)) {
            // A dish id that fails to parse or matches no recipe fills nothing, but the lid is
            // still opened.
            ResourceLocation id = ResourceLocation.tryParse(body.getString("dish"));
            setLid(station, true);
            keg.handson$recipes().stream().filter(r -> r.id().equals(id)).findFirst()
                    .ifPresent(recipe -> fill(player, recipe, body.getBoolean("all") ? FILL_MOST : 1));
        }
    }

    /** Taps or pours with the stack in an inventory slot or on the cursor; results go back to the player. */
    private void useCarried(StationContext station, Player player, boolean tap, boolean all, int hotbar) {
        // Indices 36 and above, the armor and offhand slots, are rejected, as in the grill's held.
        if (hotbar >= 36) return;
        ItemStack carried = hotbar >= 0 ? player.getInventory().getItem(hotbar) : player.inventoryMenu.getCarried();
        if (tap ? !keg.handson$canTap(carried) : !keg.handson$canPour(carried)) return;
        // Captured before use, since tapping may empty the keg and leave no fluid to report
        // afterwards.
        net.minecraft.world.level.material.Fluid drawn = keg.handson$fluid();
        int before = keg.handson$amount();
        // A one-item copy is taken for the effect before use consumes the carried stack.
        ItemStack vessel = carried.copyWithCount(1);
        List<ItemStack> back = useWhile(carried, tap, all, player.getAbilities().instabuild);
        // The first result takes the emptied slot; the rest go to the inventory or are dropped.
        boolean handFree = carried.isEmpty();
        for (ItemStack stack : back) {
            if (handFree) {
                KettleLogic.putBack(player, hotbar, stack);
                handFree = false;
            } else if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        }
        // Clears a slot or cursor that was emptied when no result came back to fill it.
        if (handFree) KettleLogic.putBack(player, hotbar, ItemStack.EMPTY);
        // Tapping lowers the amount and pouring raises it, so the absolute difference serves both:
        // 1000 before and 750 after gives 250.
        int taken = Math.abs(keg.handson$amount() - before);
        station.effect(tap ? KegStation.EFFECT_TAPPED : KegStation.EFFECT_POURED,
                tap ? "tap" : "mouth",
                used(tap ? drawn : keg.handson$fluid(), taken, vessel, back.size()));
    }

    /** The effect data for a tap or pour. */
    private static CompoundTag used(net.minecraft.world.level.material.Fluid fluid, int millibuckets,
            ItemStack vessel, int count) {
        CompoundTag data = new CompoundTag();
        data.putString("vessel", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(vessel.getItem()).toString());
        // An empty fluid is written as an empty string instead of a registry key.
        data.putString("fluid", fluid == net.minecraft.world.level.material.Fluids.EMPTY ? "" :
                net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid).toString());
        data.putInt("amount", millibuckets);
        data.putInt("count", count);
        return data;
    }

    private List<ItemStack> useWhile(ItemStack stack, boolean tap, boolean all, boolean grants) {
        List<ItemStack> back = new java.util.ArrayList<>();
        do {
            // Uses one item per pass; the grants flag is only passed on for pours by players in
            // creative mode.
            for (ItemStack got : keg.handson$use(stack, 1, grants && !tap)) {
                // The source stack itself is left out of the results by identity, since it stays
                // where it came from.
                if (got != stack) back.add(got);
            }
        } while (all && !stack.isEmpty() && (tap ? keg.handson$canTap(stack) : keg.handson$canPour(stack)));
        return back;
    }

    /** Taps into a suitable vessel found in the player's inventory, when the cursor is empty. */
    private void tapFromInventory(StationContext station, Player player, boolean all) {
        // Tapping from the inventory only happens while the cursor is empty.
        if (!player.inventoryMenu.getCarried().isEmpty()) return;
        int slot = containerSlot(keg, player.getInventory());
        if (slot < 0) return;
        ItemStack container = player.getInventory().getItem(slot);
        ItemStack vessel = container.copyWithCount(1);
        net.minecraft.world.level.material.Fluid drawn = keg.handson$fluid();
        int before = keg.handson$amount();
        List<ItemStack> back = useWhile(container, true, all, player.getAbilities().instabuild);
        for (ItemStack stack : back) {
            // Every result goes to the inventory, or is dropped when the inventory is full.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
        // The vessel was changed in place in its slot, so the inventory is marked changed.
        player.getInventory().setChanged();
        station.effect(KegStation.EFFECT_TAPPED, "tap",
                used(drawn, Math.abs(keg.handson$amount() - before), vessel, back.size()));
    }

    /** Whether a keg at temperature level {@code keg} suits a recipe wanting {@code wanted}; other wants fit any. */
    public static boolean fitsWarmth(int keg, int wanted) {
        // For example a recipe wanting 3 fits temperature levels 2 to 4, while a want of 0 or 6
        // fits any level.
        return switch (wanted) {
            case 1 -> keg <= 1;
            case 2 -> keg <= 2;
            case 3 -> keg > 1 && keg < 5;
            case 4 -> keg >= 4;
            case 5 -> keg >= 5;
            default -> true;
        };
    }

    /** The selected slot if it holds a vessel the keg can tap into, else the first such main-inventory slot; -1 when none. */
    public static int containerSlot(KitchenKeg keg, Inventory inventory) {
        // The selected hotbar slot is tried first, then main slots 0 to 35 in order.
        if (offerable(keg, inventory.getSelected())) return inventory.selected;
        for (int slot = 0; slot < 36; slot++) {
            if (offerable(keg, inventory.getItem(slot))) return slot;
        }
        return -1;
    }

    /** A vessel the tap can fill, other than a bucket. */
    private static boolean offerable(KitchenKeg keg, ItemStack stack) {
        // Buckets are left out even when the tap could fill them.
        return !stack.is(Items.BUCKET) && keg.handson$canTap(stack);
    }

    private void fill(Player player, KitchenKeg.Fermenting recipe, int sets) {
        // Only the recipe's non-empty ingredients are fetched from the inventory.
        int slot = keg.handson$perSlot();
        // Existing ingredient kinds and the per-slot count go into the fill so it can fit them
        // alongside what is fetched.
        StationRecipes.Filled filled = StationRecipes.fill(player.getInventory(),
                recipe.ingredients().stream().filter(i -> !i.isEmpty()).toList(),
                StationRecipes.kinds(ingredients), keg.handson$ingredients(), sets, slot);
        if (filled != null) {
            // The recipe is remembered only when something was actually filled.
            wanted = recipe.id();
            StationRecipes.lay(ingredients, filled.kinds(), filled.parts(), slot);
        }
    }

    private void refresh(StationContext station) {
        StationState state = station.state();

        ContainerData data = keg.handson$data();
        int time = data.get(0);
        int total = data.get(1);
        // A total of 0 means nothing is fermenting and progress reads 0.
        state.setControl("progress", total > 0 ? Mth.clamp((float) time / total, 0f, 1f) : 0f);

        Boolean lidOff = keg.handson$lidOff();
        // Kegs with a lid of their own overwrite the control each refresh; lid-less kegs leave it
        // to actions and tick.
        if (lidOff != null) state.setControl("lid", lidOff ? 1f : 0f);
        // Temperature is only read on the server.
        if (!station.level().isClientSide() && keg.handson$feelsWarmth()) {
            // Both are set only on the server, so on the client these controls keep whatever
            // values they already hold.
            state.setControl("temperature", data.get(2));
            state.setControl("wanted", keg.handson$wantedTemperature());
        }

        // What the liquid in the tank is, and how long until the current ferment is done.
        CompoundTag own = state.data().copy();
        own.putString("fluid", keg.handson$fluid() == net.minecraft.world.level.material.Fluids.EMPTY
                ? "" : net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(keg.handson$fluid()).toString());
        // Rounds the remaining ticks up to whole seconds of 20 ticks: total 200 with time 150
        // leaves 50, which becomes 3 seconds, or 60.
        own.putInt("left", total > 0 ? Mth.ceil((total - time) / 20f) * 20 : 0);
        state.setData(own);

        // max(1) keeps a capacity of 0 from dividing by zero.
        int capacity = Math.max(1, keg.handson$capacity());
        ResourceLocation liquid = keg.handson$fluid() == net.minecraft.world.level.material.Fluids.EMPTY
                ? HandsOnDelight.id("drink")
                : net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(keg.handson$fluid());
        // The tank reads as a percentage: 750 out of 1000 gives 75.
        state.setTank("drink", TankContents.of(liquid, Math.round(100f * keg.handson$amount() / capacity)));
    }
}

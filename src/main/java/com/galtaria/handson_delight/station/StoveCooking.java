/*
 * Runs hand grilling on a Farmer's Delight stove, keeping the stove's own timer parked at
 * Integer.MAX_VALUE on places grilled by hand. Each tick, tick() advances the byHand places by
 * 1/sideTicks per tick. Once both sides are done, it sets the place's time to 1 and marks it in
 * cookingNow so that Farmer's Delight cooks it next. beforeFarmersDelightCooks and
 * afterFarmersDelightCooks must bracket that cook on the same thread: the first snapshots the
 * items and begins catching drops, and the second lays each place's drop back as grilled and
 * spawns the rest. The progress, times and cookingNow arrays are shared with the stove through
 * StoveTop, while Grill keeps per-place sides, turns and ownership.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.KitchenTags;
import com.galtaria.handson_delight.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;
import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

public final class StoveCooking {
    private StoveCooking() {
    }

    /**
     * The minimum number of ticks between two turns of the same place.
     */
    private static final int TURN_GAP = 6;
    private static final float PACE = 1.5F;


    public static Grill grill(AbstractStoveBlockEntity stove) {
        return ((StoveTop) stove).handson$grill();
    }

    public static int places(AbstractStoveBlockEntity stove) {
        // At most six places, and no more than the arrays hold or streamItems() yields, which
        // every loop here uses as its bound.
        int counts = Math.min(6, ((StoveTop) stove).handson$progress().length);
        return (int) Math.min(counts, stove.streamItems().count());
    }

    /** Ticks one side takes: the recipe's time, scaled, sped up by PACE and split over two sides. */
    public static int sideTicks(int ticks, float times) {
        // For example, a 600-tick recipe at scale 1 gives round(600 / 1.5 / 2) = 200 ticks a side,
        // and the floor of 1 keeps the grill step from dividing by zero.
        return Math.max(1, Math.round(ticks * times / PACE / 2f));
    }

    public static boolean isLit(AbstractStoveBlockEntity stove) {
        BlockState state = stove.getBlockState();
        return state.hasProperty(AbstractStoveBlock.LIT) && state.getValue(AbstractStoveBlock.LIT);
    }

    public static boolean isCovered(AbstractStoveBlockEntity stove) {
        Level level = stove.getLevel();
        return level != null && AbstractStoveBlock.isStoveTopCovered(level, stove.getBlockPos(), stove.getBlockState());
    }

    public static void tick(AbstractStoveBlockEntity stove) {
        Level level = stove.getLevel();
        if (level == null) return;

        // Places still marked as cooking from an earlier tick are finished before this tick grills
        // anything.
        finishLeft(stove);
        Grill grill = grill(stove);
        int[] progress = ((StoveTop) stove).handson$progress();
        int[] times = ((StoveTop) stove).handson$times();
        boolean lit = isLit(stove), changed = false;

        int places = places(stove);
        for (int at = 0; at < places; at++) {
            ItemStack item = Platform.INSTANCE.getItem(stove, at);
            if (item.isEmpty()) {
                // An emptied place that still carries grill state is reset to Farmer's Delight's
                // way.
                if (grill.byHand(at) || grill.down(at) > 0.0F || grill.up(at) > 0.0F) {
                    grill.farmersDelightsWay(at);
                    changed = true;
                }
                continue;
            }

            // Places that Farmer's Delight cooks itself are left to its timer.
            if (!grill.byHand(at)) continue;
            // With hand grilling turned off in the config, places grilled by hand are handed back.
            if (!HandsOnConfig.stove()) {
                handOver(stove, at);
                changed = true;
                continue;
            }

            /** Keep Farmer's Delight's own timer from cooking a place grilled by hand. */
            progress[at] = 0;
            times[at] = Integer.MAX_VALUE;

            Optional<CampfireCookingRecipe> recipe = SkilletCooking.recipe(level, item);
            // Nothing grills while the stove is unlit, without a recipe, or while Grill reports
            // that the place waits.
            if (!lit || recipe.isEmpty() || grill.waits(at)) continue;
            
            // One-sided items get half the step through grillThrough, so 200 side ticks give
            // 0.0025 per tick against 0.005 for grill().
            if (SkilletCooking.isOneSided(item)) grill.grillThrough(at, 0.5F / sideTicks(recipe.get().getCookingTime(), HandsOnConfig.stoveTime()));
            else grill.grill(at, 1.0F / sideTicks(recipe.get().getCookingTime(), HandsOnConfig.stoveTime()));

            if (grill.down(at) >= 1.0F && grill.up(at) >= 1.0F) {
                /** Both sides are done: let Farmer's Delight finish the place on its next cook. */
                times[at] = 1;
                ((StoveTop) stove).handson$cookingNow()[at] = true;
            }
        }

        // The send is forced only after a reset or hand-over; otherwise dueToSend decides.
        send(stove, changed);
    }

    /** Hands every place grilled by hand back to Farmer's Delight's own cooking. */
    public static void handToFarmersDelight(AbstractStoveBlockEntity stove) {
        Grill grill = grill(stove);
        boolean changed = false;
        int places = places(stove);
        for (int at = 0; at < places; at++) {
            // Empty places are skipped because tick() resets those itself.
            if (!grill.byHand(at) || Platform.INSTANCE.getItem(stove, at).isEmpty()) continue;
            handOver(stove, at);
            changed = true;
        }
        send(stove, changed);
    }

    /** Gives a place back to Farmer's Delight with its recipe time, scaled by the stove time setting. */
    private static void handOver(AbstractStoveBlockEntity stove, int at) {
        // A time of 1, meaning done or no recipe, is left unscaled so that the place stays due on
        // Farmer's Delight's next cook.
        int time = farmersDelightsTime(stove, at);
        ((StoveTop) stove).handson$times()[at] = time <= 1 ? time : HandsOnConfig.scaled(time, HandsOnConfig.stoveTime());
        // The time is read before this reset because farmersDelightsTime() looks at the place's
        // grilled sides.
        grill(stove).farmersDelightsWay(at);
    }

    /** The cooking times to save, with places grilled by hand given Farmer's Delight's own time. */
    public static int[] savedTimes(AbstractStoveBlockEntity stove) {
        // The live array is cloned so that it keeps its parked times while the saved data gets
        // times that Farmer's Delight can run on.
        int[] times = ((StoveTop) stove).handson$times().clone();
        Grill grill = grill(stove);
        int places = Math.min(times.length, places(stove));
        for (int at = 0; at < places; at++) {
            if (grill.byHand(at)) times[at] = farmersDelightsTime(stove, at);
        }
        return times;
    }

    /** The recipe's cooking time for a place, or 1 when it has none or both sides are already done. */
    private static int farmersDelightsTime(AbstractStoveBlockEntity stove, int at) {
        Level level = stove.getLevel();
        ItemStack item = Platform.INSTANCE.getItem(stove, at);
        Grill grill = grill(stove);
        if (level == null || item.isEmpty()) return 1;
        if (grill.down(at) >= 1.0F && grill.up(at) >= 1.0F) return 1;
        // A recipe with a non-positive time also gives 1.
        return SkilletCooking.recipe(level, item).map(CampfireCookingRecipe::getCookingTime).filter(time -> time > 0).orElse(1);
    }

    /** The stove's items just before Farmer's Delight cooks, while any place is due to finish. */
    private static final ThreadLocal<ItemStack[]> BEFORE = new ThreadLocal<>();
    /**
     * A snapshot is taken only when some place is marked as cooking; otherwise
     * afterFarmersDelightCooks finds no snapshot and returns at once.
     */
    public static void beforeFarmersDelightCooks(AbstractStoveBlockEntity stove) {
        boolean[] cooking = ((StoveTop) stove).handson$cookingNow();
        boolean any = false;
        for (boolean busy : cooking) any |= busy;
        if (!any) return;

        int places = places(stove);
        ItemStack[] before = new ItemStack[places];
        // The items are copied so that the snapshot keeps the raw items after Farmer's Delight
        // replaces them.
        for (int at = 0; at < places; at++) before[at] = Platform.INSTANCE.getItem(stove, at).copy();
        BEFORE.set(before);
        // Catching begins here, and afterFarmersDelightCooks collects the drops with
        // CaughtDrops.end().
        CaughtDrops.begin();
    }

    /**
     * Puts what Farmer's Delight cooked off a finishing place back onto that place as grilled, and
     * spawns the drops left over.
     */
    public static void afterFarmersDelightCooks(AbstractStoveBlockEntity stove) {
        ItemStack[] before = BEFORE.get();
        if (before == null) return;

        // The snapshot is cleared first, so a later call without a new snapshot does nothing.
        BEFORE.remove();
        // The drops are copied into a list that dropFor() can remove from.
        List<CaughtDrops.Drop> caught = new ArrayList<>(CaughtDrops.end());

        Level level = stove.getLevel();
        boolean[] cooking = ((StoveTop) stove).handson$cookingNow();
        for (int at = 0; at < before.length; at++) {
            // Only a place that was due, held a raw item and is now empty was cooked off by
            // Farmer's Delight.
            if (!cooking[at] || before[at].isEmpty() || !Platform.INSTANCE.getItem(stove, at).isEmpty()) continue;

            cooking[at] = false;
            CaughtDrops.Drop leftover = dropFor(level, before[at], caught);
            // With no drop left for it, the place stays empty and returns to Farmer's Delight's
            // way.
            if (leftover == null) {
                grill(stove).farmersDelightsWay(at);
                continue;
            }

            grilled(stove, at, leftover.stack());
        }

        // Drops not laid back onto a place are spawned into the level.
        if (level != null) caught.forEach(drop -> drop.spawn(level));
        // Places still marked, such as one that Farmer's Delight left full, are finished from
        // their own recipe.
        finishLeft(stove);
        send(stove, true);
    }

    /** Takes the caught drop that matches the raw item's recipe result, or else the first one. */
    private static CaughtDrops.Drop dropFor(Level level, ItemStack before, List<CaughtDrops.Drop> caught) {
        if (caught.isEmpty()) return null;
        // The expected result is assembled from a single raw item, and it is empty when there is
        // no level or recipe.
        ItemStack grilled = level == null ? ItemStack.EMPTY : SkilletCooking.recipe(level, before).map(recipe -> recipe.assemble(new SingleRecipeInput(before.copyWithCount(1)), level.registryAccess())).orElse(ItemStack.EMPTY);

        for (int i = 0; i < caught.size(); i++) {
            // The drop is removed so that two places cannot claim the same one.
            if (caught.get(i).stack().is(grilled.getItem())) return caught.remove(i);
        }

        return caught.remove(0);
    }

    /** Finishes every place still marked as cooking with its own recipe's result. */
    private static void finishLeft(AbstractStoveBlockEntity stove) {
        Level level = stove.getLevel();
        boolean[] cooking = ((StoveTop) stove).handson$cookingNow();
        int places = places(stove);
        for (int at = 0; at < places; at++) {
            if (!cooking[at]) continue;
            cooking[at] = false;

            ItemStack item = Platform.INSTANCE.getItem(stove, at);
            Optional<CampfireCookingRecipe> recipe = level == null || item.isEmpty() ? Optional.empty() : SkilletCooking.recipe(level, item);
            if (recipe.isPresent()) {
                grilled(stove, at, recipe.get().assemble(new SingleRecipeInput(item.copyWithCount(1)), level.registryAccess()));
            } else {
                // Without a recipe, the place is only marked done and its item is left unchanged.
                grill(stove).done(at);
            }
        }
    }

    /** Lays the grilled result on its place, parks Farmer's Delight's timer and shows the effect. */
    private static void grilled(AbstractStoveBlockEntity stove, int at, ItemStack result) {
        Platform.INSTANCE.setItem(stove, at, result);
        grill(stove).done(at);
        ((StoveTop) stove).handson$progress()[at] = 0;
        ((StoveTop) stove).handson$times()[at] = Integer.MAX_VALUE;

        // The effect carries the place and the result for the station to show.
        CompoundTag data = new CompoundTag();
        data.putInt("place", at);
        data.put("stack", result.saveOptional(stove.getLevel().registryAccess()));
        effect(stove, StoveStation.EFFECT_GRILLED, data);
    }

    /**
     * Lays one of the carried items on each free place, or only on the given place when it is not
     * negative. The carried stack is split as items are laid. Returns how many were laid.
     */
    public static int place(AbstractStoveBlockEntity stove, ItemStack carrying, int implied) {
        // Cover, recipe and a free place are checked before anything is split off the carried
        // stack.
        if (!takes(stove, carrying)) return 0;

        Grill grill = grill(stove);
        int placed = 0;
        int places = places(stove);
        for (int at = 0; at < places && !carrying.isEmpty(); at++) {
            // When implied is set, only that place is tried, and only if it is empty.
            if (implied >= 0 && at != implied) continue;
            if (!Platform.INSTANCE.getItem(stove, at).isEmpty()) continue;

            Platform.INSTANCE.setItem(stove, at, carrying.split(1));
            // The place's grill state is reset before layByHand, and the stove's timer is then
            // parked so that only hand grilling advances it.
            grill.farmersDelightsWay(at);
            grill.layByHand(at);
            ((StoveTop) stove).handson$progress()[at] = 0;
            ((StoveTop) stove).handson$times()[at] = Integer.MAX_VALUE;
            placed++;
        }
        if (placed > 0) send(stove, true);
        return placed;
    }

    /** Turns the item on a place, at most once every TURN_GAP ticks. */
    public static boolean turn(AbstractStoveBlockEntity stove, int at) {
        Level level = stove.getLevel();
        Grill grill = grill(stove);
        ItemStack item = at >= 0 && at < places(stove) ? Platform.INSTANCE.getItem(stove, at) : ItemStack.EMPTY;
        // The turn is refused when the place is out of range, empty, without a recipe, or turned
        // too recently. For example, after a turn at tick 100, a turn at 105 fails and one at 106
        // succeeds.
        if (level == null || item.isEmpty() || SkilletCooking.recipe(level, item).isEmpty() || level.getGameTime() - grill.turnedAt(at) < TURN_GAP) return false;

        /** Turning takes the place over from Farmer's Delight. */
        if (!grill.byHand(at)) {
            grill.farmersDelightsWay(at);
            grill.layByHand(at);
        }
        // The game time is stored so that the next turn is spaced TURN_GAP ticks after it.
        grill.turn(at, level.getGameTime());
        send(stove, true);
        return true;
    }

    /** Takes the item off a place, together with its grilling progress. */
    public static ItemStack take(AbstractStoveBlockEntity stove, int at) {
        if (at < 0 || at >= places(stove)) return ItemStack.EMPTY;

        // The copy is what gets returned once the place is cleared.
        ItemStack taken = Platform.INSTANCE.getItem(stove, at).copy();
        if (taken.isEmpty()) return ItemStack.EMPTY;

        Platform.INSTANCE.setItem(stove, at, ItemStack.EMPTY);
        grill(stove).farmersDelightsWay(at);
        send(stove, true);
        return taken;
    }

    /** Whether the stove can take the item: it is grillable, the top is not covered and a place is free. */
    public static boolean takes(AbstractStoveBlockEntity stove, ItemStack item) {
        Level level = stove.getLevel();
        if (item.isEmpty() || level == null || isCovered(stove) || !canGrill(level, item)) return false;

        int places = places(stove);
        for (int at = 0; at < places; at++) {
            if (Platform.INSTANCE.getItem(stove, at).isEmpty()) return true;
        }
        return false;
    }

    public static boolean canGrill(Level level, ItemStack item) {
        return !item.is(KitchenTags.NOT_ON_GRILL) && SkilletCooking.recipe(level, item).isPresent();
    }

    /** The ingredient without the items tagged as not for the grill. */
    public static Ingredient grillable(Ingredient ingredient) {
        ItemStack[] items = ingredient.getItems();
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack item : items) {
            if (!item.is(KitchenTags.NOT_ON_GRILL)) kept.add(item);
        }

        // The same ingredient is returned when nothing was removed, and Ingredient.EMPTY when
        // everything was.
        if (kept.size() == items.length) return ingredient;
        return kept.isEmpty() ? Ingredient.EMPTY : Ingredient.of(kept.stream());
    }

    public static boolean isDone(Level level, ItemStack item) {
        return SkilletCooking.isDone(level, item);
    }

    private static void effect(AbstractStoveBlockEntity stove, ResourceLocation effect, CompoundTag data) {
        // Effects are sent only on a server level and only while a station is active at the
        // stove's position.
        if (stove.getLevel() instanceof ServerLevel level) Diegesis.activeStation(level, stove.getBlockPos()).ifPresent(station -> station.effect(effect, "grill", data));
    }

    private static void send(AbstractStoveBlockEntity stove, boolean now) {
        // When the send is either forced or reported due by Grill, the stove is marked changed and
        // its block update is sent to clients.
        boolean due = grill(stove).dueToSend();
        if (!now && !due) return;
        stove.setChanged();
        Level level = stove.getLevel();
        if (level != null) {
            BlockPos pos = stove.getBlockPos();
            level.sendBlockUpdated(pos, stove.getBlockState(), stove.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}

/*
 * Describes a mixing bowl block entity through handson$ methods that an implementing class
 * supplies, plus static helpers that choose a recipe for what the bowl holds. Mixing recipes come
 * from a Reader installed with use and are cached in Mod against the recipe source they came from,
 * so the reader runs again only when that source object changes. making, liquidsFit and sets
 * combine the placed items, the held liquids and the container slot to pick a recipe and count how
 * many times it can be made.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.RecipeParts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Extra Delight's mixing bowl: nine places, a container slot, held liquids and stirring.
 */
public interface KitchenBowl {
    String MOD_ID = "extradelight";

    int PLACES = 9;

    /**
     * The container slot sits right after the nine food places, at index 9.
     */
    int CONTAINER_SLOT = PLACES;

    /** The bottle, in millibuckets. */
    int BOTTLE = 250;
    /** The bucket, in millibuckets. */
    int BUCKET = 1000;

    BlockEntity handson$blockEntity();

    ItemStack handson$item(int place);

    void handson$setItem(int place, ItemStack stack);

    /** What liquids are held and how much of each. */
    List<Liquid> handson$liquids();

    /** Pours a container's liquid into the bowl, returning what is left of the container. */
    ItemStack handson$pour(ItemStack container, boolean simulate);

    /** The liquid a container carries, or nothing. */
    Liquid handson$liquidOf(ItemStack container);

    /** Fills a container from the bowl, returning the filled container. */
    ItemStack handson$draw(ItemStack container, boolean simulate);

    boolean handson$separate(Player player);

    int handson$stirs();

    void handson$setStirs(int stirs);

    boolean handson$mix(Player player, ItemStack utensil);

    static KitchenBowl of(final BlockEntity entity) {
        return entity instanceof final KitchenBowl bowl ? bowl : null;
    }

    /**
     * A mixing recipe.
     *
     * @param liquids    the liquids it asks for
     * @param container  the container the result goes into, or empty for none
     * @param utensil    what it is stirred with
     * @param stirs      how many stirs it takes
     * @param result     what it makes
     */
    record Mixing(ResourceLocation id, List<Ingredient> ingredients,
                  List<LiquidNeed> liquids, ItemStack container, Ingredient utensil,
                  int stirs, ItemStack result) {

        public boolean hasContainer() {
            return !container.isEmpty();
        }

        /** How many containers one set takes. */
        public int containersPer() {
            // Example: a container stack of count 1 with a result of count 3 needs 3 containers
            // per set; a recipe without a container needs none.
            return hasContainer() ? Math.max(container.getCount(), result.getCount()) : 0;
        }

        /** Every ingredient the recipe needs, liquids given as the items that carry them. */
        public List<Ingredient> needed() {
            final List<Ingredient> out = new ArrayList<>(ingredients);
            for (final LiquidNeed liquid : liquids) {
                // A bucket carries the whole amount; bottles are counted by how many the amount takes
                final boolean bucket = RecipeParts.remainder(liquid.shown().getItem()) == Items.BUCKET;
                // Ceiling division: an amount of 600 at 250 per bottle gives (600 + 249) / 250 = 3
                // bottles, and an amount of 0 still lists one.
                final int times = bucket ? 1 : Math.max(1, (liquid.amount() + KitchenBowl.BOTTLE - 1) / KitchenBowl.BOTTLE);
                // An empty display item adds nothing, whatever the count.
                for (int i = 0; i < times && !liquid.shown().isEmpty(); i++) {
                    out.add(Ingredient.of(liquid.shown().getItem()));
                }
            }
            // The container is listed once, regardless of containersPer.
            if (hasContainer()) out.add(Ingredient.of(container.getItem()));
            return out;
        }
    }

    /**
     * One liquid a recipe asks for.
     *
     * @param fluids the fluids that count
     * @param amount how much it takes
     * @param shown  an item carrying the liquid, for display
     */
    record LiquidNeed(List<ResourceLocation> fluids, int amount, ItemStack shown) {

        public boolean takes(final ResourceLocation fluid) {
            return fluids.contains(fluid);
        }

        /** How many times the amount is held in any one fitting liquid. */
        int timesIn(final List<Liquid> stored) {
            int most = 0;
            for (final Liquid liquid : stored) {
                // Each fitting liquid is divided on its own, so two entries of the same fluid are
                // not added together. Example: a need of 250 against 600 held gives 2.
                if (takes(liquid.fluid()) && amount > 0) most = Math.max(most, liquid.amount() / amount);
            }
            // A need of zero or less counts as always met.
            return amount <= 0 ? Integer.MAX_VALUE : most;
        }
    }

    interface Reader {
        List<Mixing> read(Level level);

        ItemStack shown(ResourceLocation fluid, int amount);
    }

    static void use(final Reader reader) {
        // The reader and cache live in Mod because interface fields are implicitly static and
        // final and could not be reassigned.
        Mod.reader = reader;
    }

    /** The registered reader and the recipes it last read. */
    final class Mod {
        private Mod() {}

        private static Reader reader;

        /**
         * A weak reference keeps the cache from holding an old recipe source alive. A null source
         * equals this initial empty reference, so recipes reads nothing for it and returns the
         * empty list.
         */
        private static WeakReference<Object> readFrom = new WeakReference<>(null);

        private static List<Mixing> read = List.of();
    }

    /** The mixing recipes, re-read only when the recipe source changes. */
    static List<Mixing> recipes(final Level level) {
        // Locking on Mod.class makes the check, the read and both stores one step, so the cached
        // list and its source always belong together.
        synchronized (Mod.class) {
            if (Mod.reader == null) return List.of();
            final Object manager = KitchenRecipes.source(level);
            if (Mod.readFrom.get() != manager) {
                Mod.read = List.copyOf(Mod.reader.read(level));
                Mod.readFrom = new WeakReference<>(manager);
            }
            return Mod.read;
        }
    }

    static ItemStack shown(final ResourceLocation fluid, final int amount) {
        return Mod.reader == null ? ItemStack.EMPTY : Mod.reader.shown(fluid, amount);
    }

    /**
     * The recipe these places and liquids make, preferring one whose container also fits, else the
     * first whose food and liquids fit.
     */
    static Optional<Mixing> making(final List<Mixing> recipes, final ItemStack[] places, final List<Liquid> liquid, final ItemStack jar) {
        // The first recipe whose food and liquids fit but whose container does not is remembered.
        // A later recipe that also fits the container wins over it, and if none does, the
        // remembered one is returned.
        Mixing strayed = null;
        final List<ItemStack> given = new ArrayList<>();
        // Empty places are dropped, so where the items sit among the nine places does not affect
        // food matching.
        for (final ItemStack place : places) if (!place.isEmpty()) given.add(place);
        for (final Mixing recipe : recipes) {
            if (!foodFits(recipe, given) || !liquidsFit(recipe, liquid)) continue;
            // A recipe with a container needs the same item in the jar slot, at least as many as
            // its container stack; a recipe without one needs the jar slot empty.
            final boolean containerFits = recipe.hasContainer()
                    ? ItemStack.isSameItem(recipe.container(), jar) && jar.getCount() >= recipe.container().getCount()
                    : jar.isEmpty();
            if (containerFits) return Optional.of(recipe);
            if (strayed == null) strayed = recipe;
        }
        return Optional.ofNullable(strayed);
    }

    private static boolean foodFits(final Mixing recipe,
                                    final List<ItemStack> given) {
        // A recipe with no solid ingredients fits only a bowl with no items placed.
        return recipe.ingredients().isEmpty() ? given.isEmpty() : StationRecipes.matches(recipe.ingredients(), given);
    }

    /** Whether every liquid the recipe asks for is held at least once over. */
    static boolean liquidsFit(final Mixing recipe, final List<Liquid> held) {
        // A recipe that asks for no liquids always passes.
        return  recipe.liquids().stream().allMatch(need -> need.timesIn(held) >= 1)
        ;
    }

    /** How many sets the places and liquids are enough for, at most 64. */
    static int sets(final Mixing recipe, final ItemStack[] places, final List<Liquid> liquid) {
        int sets = Integer.MAX_VALUE;
        // Each non-empty place caps the count at its stack size, as if every ingredient took one
        // item per set.
        for (final ItemStack place : places) if (!place.isEmpty()) sets = Math.min(sets, place.getCount());
        for (final LiquidNeed need : recipe.liquids()) sets = Math.min(sets, need.timesIn(liquid));
        // With nothing capping the count, no items and no liquid needs, the result is 1; otherwise
        // it is clamped to 0 through 64. Example: places of 5 and 12 with a need of 250 against
        // 1000 held give min(5, 12, 4) = 4.
        return sets == Integer.MAX_VALUE ? 1 : Math.max(0, Math.min(sets, 64));
    }

    record Liquid(ResourceLocation fluid, int amount) {}
}

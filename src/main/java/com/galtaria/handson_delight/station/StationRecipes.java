/*
 * Reads recipes for the cooking stations. candidates wraps recipes, kinds merges slot contents
 * into one stack per item-and-components, and then either reads finds an exact ingredient-to-stack
 * match, or choose scores every candidate by how it splits the pile into portions. parts searches
 * for the split with the most servings, fits and kept check slot capacity, and rank orders fitting
 * choices. fill pulls whole portions from a player's main inventory into a new kind list, and lay
 * writes kinds into the slots using the parts chosen earlier.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.handson_delight.Cookable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * The cooking stations' read-out of the recipe book: matching held items to recipes,
 * choosing a recipe for a pile, and the portion math for laying it into slots.
 */
public final class StationRecipes {

    private StationRecipes() {}

    // ====================================================================
    //  The book, read
    // ====================================================================

    /** One recipe read for a station. */
    public record Candidate<T>(T recipe, ResourceLocation id, List<Ingredient> ingredients) {

        /** A candidate keeping only non-empty ingredients: an empty ingredient consumes
         *  nothing, so it never counts as an input. */
        public static <T> Candidate<T> of(T recipe, ResourceLocation id, List<Ingredient> ingredients) {
            // Stream.toList gives an unmodifiable list, so a candidate's ingredients cannot be
            // edited afterwards.
            return new Candidate<>(recipe, id, ingredients.stream()
                    .filter(ingredient -> !ingredient.isEmpty()).toList());
        }
    }

    /**
     * Turn recipes into candidates, keeping their order.
     *
     * @param recipes     the recipes to read
     * @param id          which recipe a unit is
     * @param ingredients what the unit consumes
     */
    public static <T> List<Candidate<T>> candidates(List<T> recipes,
                                                    Function<T, ResourceLocation> id,
                                                    Function<T, List<Ingredient>> ingredients) {
        // Order is kept because reads returns the first candidate that matches, so earlier recipes
        // win.
        List<Candidate<T>> out = new ArrayList<>(recipes.size());
        for (T recipe : recipes) {
            out.add(Candidate.of(recipe, id.apply(recipe), ingredients.apply(recipe)));
        }
        return out;
    }

    // ====================================================================
    //  Read from what lies
    // ====================================================================

    /** A candidate fitted onto what lies: the parts per kind, and whether everything fits. */
    public record Choice<T>(Candidate<T> candidate, int[] parts, boolean fits) {}

    /** What rides in a station's slots, one entry per kind. */
    public static List<ItemStack> kinds(SlotStorage slots) {
        // Returns copies (see add), so growing the merged counts never changes the stacks in the
        // slots.
        List<ItemStack> kinds = new ArrayList<>();
        for (int slot = 0; slot < slots.size(); slot++) add(kinds, slots.get(slot));
        return kinds;
    }

    /** Fold a stack into the kind list, merging with an equal kind. */
    public static void add(List<ItemStack> kinds, ItemStack stack) {
        if (stack.isEmpty()) return;
        for (ItemStack kind : kinds) {
            // Kinds are equal by item and components, ignoring count. A stack of 3 and a stack of
            // 2 of the same item become one kind of 5.
            if (ItemStack.isSameItemSameComponents(kind, stack)) {
                kind.grow(stack.getCount());
                return;
            }
        }
        // A copy is stored so that a later grow on this kind does not touch the caller's stack.
        kinds.add(stack.copy());
    }

    /** Let each ingredient take its own non-empty stack &mdash; a perfect matching, so one
     *  stack never stands in for several ingredients. */
    public static boolean matches(List<Ingredient> ingredients, List<ItemStack> stacks) {
        // Runs augmenting-path bipartite matching. For ingredients [A-or-B, A] and stacks [A, B],
        // the first ingredient takes A. The second also wants A, so the first is moved to B and
        // the second gets A.
        List<Ingredient> wanted = ingredients.stream().filter(ingredient -> !ingredient.isEmpty()).toList();
        List<ItemStack> items = stacks.stream().filter(stack -> !stack.isEmpty()).toList();
        // Because the counts are equal, once every ingredient holds a stack, every stack is used,
        // so the matching is perfect.
        if (wanted.size() != items.size()) return false;
        int[] holder = new int[items.size()];
        java.util.Arrays.fill(holder, -1);
        boolean[] seen = new boolean[items.size()];
        for (int i = 0; i < wanted.size(); i++) {
            // Each ingredient's search may visit each stack at most once, so the visited marks are
            // cleared before every new ingredient.
            java.util.Arrays.fill(seen, false);
            if (!give(i, wanted, items, holder, seen)) return false;
        }
        return true;
    }

    /**
     * holder[kind] is the ingredient currently holding that stack, or -1. The method succeeds when
     * a stack is free, or when its holder can be moved to another stack by recursing.
     */
    private static boolean give(int ingredient, List<Ingredient> wanted, List<ItemStack> items, int[] holder, boolean[] seen) {
        for (int kind = 0; kind < items.size(); kind++) {
            if (seen[kind] || !wanted.get(ingredient).test(items.get(kind))) continue;
            seen[kind] = true;
            if (holder[kind] < 0 || give(holder[kind], wanted, items, holder, seen)) {
                holder[kind] = ingredient;
                return true;
            }
        }
        return false;
    }

    /** The first candidate whose ingredients match the stacks exactly, or null. */
    public static <T> Candidate<T> reads(List<Candidate<T>> candidates, List<ItemStack> slots) {
        // Candidates with no ingredients are skipped, because matches would otherwise accept them
        // against empty slots.
        for (Candidate<T> candidate : candidates) {
            if (!candidate.ingredients().isEmpty() && matches(candidate.ingredients(), slots)) return candidate;
        }
        return null;
    }

    /**
     * How many ingredients of one portion each kind fills &mdash; summed when one kind serves
     * several. Null when there are no kinds, more kinds than ingredients, an ingredient no
     * kind takes, or a kind no ingredient asks for.
     */
    public static int[] parts(List<Ingredient> ingredients, List<ItemStack> kinds) {
        // Every kind must be served by at least one ingredient, so more kinds than ingredients can
        // never work.
        if (kinds.isEmpty() || kinds.size() > ingredients.size()) return null;
        boolean[][] takes = new boolean[ingredients.size()][kinds.size()];
        boolean[] used = new boolean[kinds.size()];
        for (int i = 0; i < ingredients.size(); i++) {
            boolean any = false;
            for (int kind = 0; kind < kinds.size(); kind++) {
                takes[i][kind] = ingredients.get(i).test(kinds.get(kind));
                any |= takes[i][kind];
                used[kind] |= takes[i][kind];
            }
            if (!any) return null; // an input nothing takes
        }
        for (boolean kind : used) if (!kind) return null; // a kind the recipe never asks for
        // A one-element array lets the recursion pass back its best result. It stays null when the
        // count limits block every full assignment, for example two ingredients that both accept
        // only a kind with a count of 1.
        int[][] best = new int[1][];
        assign(0, takes, kinds, new int[kinds.size()], best);
        return best[0];
    }

    /** Enumerate the distributions of ingredients over kinds and keep the one with the most
     *  servings. */
    private static void assign(int ingredient, boolean[][] takes, List<ItemStack> kinds,
                               int[] parts, int[][] best) {
        // Gives each ingredient to one kind that accepts it, depth first. A kind never gets more
        // parts than its count, so every part is backed by at least one item. The work grows with
        // kinds raised to the number of ingredients.
        int unused = 0;
        for (int part : parts) if (part == 0) unused++;
        // Stop early when the ingredients left are fewer than the kinds still without a part.
        if (unused > takes.length - ingredient) return; // too few ingredients left to reach every kind
        if (ingredient == takes.length) {
            // The comparison is strictly greater, so among equal servings the first assignment
            // found is kept. For kinds [A×4, B×2] and ingredients [A, A-or-B, B], [2,1] gives 2
            // servings and [1,2] gives 1, so [2,1] wins.
            if (best[0] == null || servings(kinds, parts) > servings(kinds, best[0])) best[0] = parts.clone();
            return;
        }
        for (int kind = 0; kind < kinds.size(); kind++) {
            if (takes[ingredient][kind] && parts[kind] < kinds.get(kind).getCount()) {
                parts[kind]++;
                assign(ingredient + 1, takes, kinds, parts, best);
                parts[kind]--;
            }
        }
    }

    /** What one slot holds of a kind: its stack limit, capped to {@code perSlot}. */
    private static int hold(ItemStack kind, int perSlot) {
        return Math.min(kind.getMaxStackSize(), perSlot);
    }

    /** Whole portions the parts name &mdash; limited by the kind with the least to spare. */
    public static int servings(List<ItemStack> kinds, int[] parts) {
        // Every entry in parts must be at least 1, because each count is divided by it. parts()
        // only returns arrays like that.
        return servings(kinds, parts, Integer.MAX_VALUE);
    }

    private static int servings(List<ItemStack> kinds, int[] parts, int perSlot) {
        int servings = Integer.MAX_VALUE;
        for (int kind = 0; kind < parts.length; kind++) {
            // A kind's items beyond what its slots hold do not count. A kind with 100 items, one
            // part and a stack limit of 64 gives min(100, 64) / 1 = 64 servings.
            servings = Math.min(servings, Math.min(kinds.get(kind).getCount(),
                    parts[kind] * hold(kinds.get(kind), perSlot)) / parts[kind]);
        }
        return servings;
    }

    /** Whether every kind fits into the slots its parts name. */
    public static boolean fits(List<ItemStack> kinds, int[] parts) {
        return fits(kinds, parts, Integer.MAX_VALUE);
    }

    private static boolean fits(List<ItemStack> kinds, int[] parts, int perSlot) {
        for (int kind = 0; kind < parts.length; kind++) {
            // The kind overflows when its count is more than its part count times its per-slot
            // hold.
            if (kinds.get(kind).getCount() > parts[kind] * hold(kinds.get(kind), perSlot)) return false;
        }
        return true;
    }

    // ====================================================================
    //  Portions
    // ====================================================================

    /** How many of the held items the parts' slots keep. */
    public static int kept(List<ItemStack> kinds, int[] parts) {
        return kept(kinds, parts, Integer.MAX_VALUE);
    }

    private static int kept(List<ItemStack> kinds, int[] parts, int perSlot) {
        int kept = 0;
        for (int kind = 0; kind < parts.length; kind++) {
            // Each kind adds its count, capped at what its slots hold.
            kept += Math.min(kinds.get(kind).getCount(), parts[kind] * hold(kinds.get(kind), perSlot));
        }
        return kept;
    }

    /** Items held beyond whole portions. */
    private static int leftOver(List<ItemStack> kinds, int[] parts) {
        // For kinds [A×5, B×2] and parts [2,1]: servings = min(5/2, 2/1) = 2, and each portion
        // uses 3 items, so 7 - 6 = 1 is left over.
        int total = 0, ingredients = 0;
        for (int kind = 0; kind < parts.length; kind++) {
            total += kinds.get(kind).getCount(); ingredients += parts[kind];
        }
        return total - servings(kinds, parts) * ingredients;
    }

    /**
     * The best recipe a held pile supports. A recipe whose parts hold the whole pile beats one
     * that doesn't; among them the {@code wanted} recipe comes first, then {@link #rank}
     * decides. Recipes that don't hold the whole pile are only chosen with {@code overflow},
     * the wanted one first, then the one keeping the most items. Null when nothing fits.
     *
     * @param slots    how many ingredients a recipe may have at most
     * @param wanted   the recipe to prefer, or null
     * @param found    the recipe to prefer among otherwise equal ones, or null
     * @param overflow whether a recipe that cannot hold the whole pile may be chosen
     */
    public static <T> Choice<T> choose(List<Candidate<T>> candidates, List<ItemStack> kinds,
                                       int slots,
                                       ResourceLocation wanted, ResourceLocation found, boolean overflow) {
        List<Choice<T>> fitting = new ArrayList<>();
        List<Choice<T>> overflowing = new ArrayList<>();
        for (Candidate<T> candidate : candidates) {
            List<Ingredient> ingredients = candidate.ingredients();
            // A candidate is skipped when it is empty, needs more ingredients than there are
            // slots, or fails Cookable.all.
            if (ingredients.isEmpty() || ingredients.size() > slots || !Cookable.all(ingredients))
                continue;
            int[] parts = parts(ingredients, kinds);
            if (parts == null) continue;
            // A choice goes to fitting when its parts' slots hold the whole pile, otherwise to
            // overflowing.
            boolean fits = fits(kinds, parts);
            (fits ? fitting : overflowing).add(new Choice<>(candidate, parts, fits));
        }
        // false sorts before true, so the wanted recipe comes first. When wanted is null, no id
        // equals it, and no recipe is preferred.
        Comparator<Choice<T>> requested = Comparator.comparing(choice -> !choice.candidate().id().equals(wanted));
        if (!fitting.isEmpty()) {
            return fitting.stream()
                    .min(requested.thenComparing((a, b) -> rank(kinds, found, a, b)))
                    .orElseThrow();
        }
        if (!overflow || overflowing.isEmpty()) return null;
        // Negating kept lets min pick the overflowing choice that keeps the most items.
        return overflowing.stream()
                .min(requested.thenComparingInt(choice -> -kept(kinds, choice.parts())))
                .orElseThrow();
    }

    /**
     * Order: a pile that splits into whole portions with nothing over comes first. Then come more
     * ingredients (only when both split exactly), more servings, the found recipe, fewer left
     * over, and more ingredients.
     */
    private static <T> int rank(List<ItemStack> kinds, ResourceLocation found, Choice<T> a, Choice<T> b) {
        int leftoverA = leftOver(kinds, a.parts());
        int leftoverB = leftOver(kinds, b.parts());
        if ((leftoverA == 0) != (leftoverB == 0)) return leftoverA == 0 ? -1 : 1;
        int namedA = a.candidate().ingredients().size(), namedB = b.candidate().ingredients().size();
        int servingsA = servings(kinds, a.parts()), servingsB = servings(kinds, b.parts());
        if (leftoverA == 0 && namedA != namedB) return namedB - namedA; // the larger recipe that covers the pile
        if (servingsA != servingsB) return servingsB - servingsA; // then more servings
        boolean foundA = a.candidate().id().equals(found);
        if (foundA != b.candidate().id().equals(found)) return foundA ? -1 : 1; // then the found recipe
        if (leftoverA != leftoverB) return leftoverA - leftoverB; // then fewer left over
        return namedB - namedA; // then more ingredients
    }

    // ====================================================================
    //  Filling from the inventory
    // ====================================================================

    public static Filled fill(Inventory inventory, List<Ingredient> ingredients, List<ItemStack> kinds,
                              int slots, int sets) {
        // No per-slot cap beyond each kind's own stack limit.
        return fill(inventory, ingredients, kinds, slots, sets, Integer.MAX_VALUE);
    }

    /**
     * Draw up to {@code sets} whole portions of a recipe from the inventory onto the held
     * kinds, stopping when a portion cannot be sourced or would not fit {@code perSlot}.
     * Null when the recipe doesn't qualify, a held kind isn't one of its ingredients, or no
     * portion was drawn.
     */
    public static Filled fill(Inventory inventory, List<Ingredient> ingredients, List<ItemStack> kinds,
                              int slots, int sets, int perSlot) {
        // Uses the same qualification as choose, so fill and choose agree on which recipes count.
        if (ingredients.isEmpty() || ingredients.size() > slots || !Cookable.all(ingredients)) return null;
        // every held kind must be one of the recipe's ingredients
        for (ItemStack resting : kinds) {
            if (ingredients.stream().noneMatch(ingredient -> ingredient.test(resting))) return null;
        }
        // now starts as the caller's list but is never changed, because each round builds a copy.
        List<ItemStack> now = kinds;
        int[] parts = null;
        int done = 0;
        while (done < sets) {
            // Each round plans one full portion on a copy: one source slot per ingredient.
            int[] from = new int[ingredients.size()];
            List<ItemStack> candidate = new ArrayList<>();
            now.forEach(kind -> candidate.add(kind.copy()));
            for (int i = 0; i < from.length; i++) {
                // Passes the slots already chosen this round, so a slot picked by several
                // ingredients must hold enough for all of them.
                from[i] = source(inventory, ingredients.get(i), now, from, i);
                if (from[i] < 0) break;
                add(candidate, inventory.getItem(from[i]).copyWithCount(1));
            }
            // The grown pile must still split into parts and fit perSlot before anything is taken.
            int[] laid = Arrays.stream(from).anyMatch(slot -> slot < 0) ? null : parts(ingredients, candidate);
            // stop before a portion that cannot be sourced or would not fit
            if (laid == null || !fits(candidate, laid, perSlot)) break;
            // Items are removed only after the whole portion checks out, so a failed round takes
            // nothing. Later rounds see the reduced inventory.
            for (int slot : from) inventory.removeItem(slot, 1);
            now = candidate;
            parts = laid;
            done++;
        }
        // parts stays null when no round succeeded, which includes sets of zero or less.
        return parts == null ? null : new Filled(now, parts, done);
    }

    /** The held kinds after a fill, their parts, and how many portions were drawn. */
    public record Filled(List<ItemStack> kinds, int[] parts, int sets) {}

    /**
     * The main-inventory slot to draw one unit of an ingredient from: the first slot whose
     * kind is already held, else the first matching slot; -1 when none has enough left.
     */
    private static int source(Inventory inventory, Ingredient ingredient, List<ItemStack> pile, int[] chosen, int upTo) {
        int below = -1;
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !ingredient.test(stack)) continue;
            int needed = 1; // one more than this portion already drew from the slot
            // If two earlier ingredients of this portion already chose this slot, it needs 3
            // units.
            for (int i = 0; i < upTo; i++) needed += chosen[i] == slot ? 1 : 0;
            if (stack.getCount() < needed) continue;
            // A slot whose kind is already in the pile is preferred, so the pile does not gain a
            // new kind when an existing one can serve.
            if (pile.stream().anyMatch(kind -> ItemStack.isSameItemSameComponents(kind, stack))) return slot;
            if (below < 0) below = slot;
        }
        return below;
    }

    // ====================================================================
    //  The lay
    // ====================================================================

    /**
     * Lay the kinds into the slots, {@code parts[kind]} slots per kind. Slots already holding
     * a kind keep it; the rest go to the first free slots. Slots whose contents already match
     * are not written.
     *
     * @return what the slots could not hold, per kind; empty when everything fit
     */
    public static List<ItemStack> lay(SlotStorage slots, List<ItemStack> kinds, int[] parts) {
        return lay(slots, kinds, parts, Integer.MAX_VALUE);
    }

    /** The capped lay: what exceeds {@code perSlot} per slot is returned as the shortfall. */
    public static List<ItemStack> lay(SlotStorage slots, List<ItemStack> kinds, int[] parts, int perSlot) {
        int size = slots.size();
        int[] kindAt = new int[size]; // -1 empty, or the kind this slot is counted toward
        Arrays.fill(kindAt, -1);
        int[] placed = new int[kinds.size()];
        // a slot already holding a kind keeps it, up to that kind's parts
        for (int slot = 0; slot < size; slot++) {
            ItemStack there = slots.get(slot);
            for (int kind = 0; kind < kinds.size() && !there.isEmpty(); kind++) {
                // A slot counts toward the first kind it equals that still has parts to fill, so
                // items already in place are not moved.
                if (placed[kind] < parts[kind]
                        && ItemStack.isSameItemSameComponents(there, kinds.get(kind))) {
                    kindAt[slot] = kind;
                    placed[kind]++;
                    break;
                }
            }
        }
        // the remaining parts take the first free slots, in slot order
        int free = 0;
        // free only moves forward, because every slot before it is taken. The parts must add up to
        // no more than the slot count.
        for (int kind = 0; kind < kinds.size(); kind++) {
            while (placed[kind] < parts[kind]) {
                while (kindAt[free] >= 0) free++;
                kindAt[free] = kind;
                placed[kind]++;
            }
        }
        // shortfall: whatever exceeds what the kind's slots can hold
        List<ItemStack> rest = new ArrayList<>();
        int[] left = new int[kinds.size()];  // units left to count out
        int[] partsLeft = parts.clone();     // slots left of each kind
        for (int kind = 0; kind < kinds.size(); kind++) {
            ItemStack stack = kinds.get(kind);
            // Each kind keeps at most parts times its per-slot hold. The rest goes into the
            // returned shortfall.
            left[kind] = Math.min(stack.getCount(), parts[kind] * hold(stack, perSlot));
            if (left[kind] < stack.getCount()) {
                rest.add(stack.copyWithCount(stack.getCount() - left[kind]));
            }
        }
        // per slot: each kind's units spread over its slots, earlier slots rounded up
        for (int slot = 0; slot < size; slot++) {
            int kind = kindAt[slot];
            ItemStack laid = ItemStack.EMPTY;
            if (kind >= 0) {
                // Rounds up, so earlier slots take the extra. 10 units over 3 slots gives 4, then
                // 6/2 = 3, then 3/1 = 3.
                int share = (left[kind] + partsLeft[kind] - 1) / partsLeft[kind];
                laid = kinds.get(kind).copyWithCount(share);
                left[kind] -= share;
                partsLeft[kind]--;
            }
            // Slots with no kind are set to EMPTY, so lay clears any slot outside the layout. A
            // slot is written only when its contents differ.
            if (!ItemStack.matches(slots.get(slot), laid)) slots.set(slot, laid);
        }
        return rest;
    }
}

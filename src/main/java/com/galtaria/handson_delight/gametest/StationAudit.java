/*
 * Checks, with the same StationRecipes helpers a station uses, that every cookable recipe fitting
 * a station's slots can be put in and read back. For each recipe it builds one item per ingredient
 * and tries two routes. In the thrown route, the set is thrown in one to three times over, choose
 * must pick among the rivals sharing the recipe's base, and the laid-out result must read as some
 * recipe. In the book route, fill draws from an inventory holding the set twice and must lay it
 * out as the recipe itself. Failures are collected, printed, then asserted together, and the audit
 * also fails if no recipe qualified.
 */
package com.galtaria.handson_delight.gametest;

import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.handson_delight.Cookable;
import com.galtaria.handson_delight.station.StationRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.GameType;

/**
 * Checks that every cookable recipe a station has room for can be put in, both thrown in and
 * filled from the recipe book, and is laid out so that a recipe reads it back.
 */
final class StationAudit {
    private StationAudit() {}

    /**
     * base maps a recipe to the key that groups rivals. slots is the station's slot count: it is
     * both the fit limit and the size of the laid-out result.
     */
    static <T> void audit(final GameTestHelper helper, final String station,
                          final List<StationRecipes.Candidate<T>> candidates,
                          final Function<T, Object> base, final int slots) {
        final List<String> failures = new ArrayList<>();
        int audited = 0;
        for (final StationRecipes.Candidate<T> recipe : candidates) {
            final List<Ingredient> ingredients = recipe.ingredients();
            // Skipped: recipes with no ingredients, more ingredients than slots, or any ingredient
            // that Cookable rejects. Only the rest count toward audited.
            if (ingredients.isEmpty() || ingredients.size() > slots || !Cookable.all(ingredients)) {
                continue;
            }
            audited++;

            // The recipes sharing this one's base, which compete for the same ingredients.
            final List<StationRecipes.Candidate<T>> rivals = candidates.stream()
                    .filter(c -> Objects.equals(base.apply(c.recipe()), base.apply(recipe.recipe())))
                    .toList();

            /* A set of the recipe's own ingredients, one of each: the first item each ingredient
             * offers, barrier excluded. */
            final List<ItemStack> set = new ArrayList<>();
            for (final Ingredient ingredient : ingredients) {
                // An ingredient offering only empty stacks or barriers makes orElseThrow end the
                // audit with an exception, not a recorded failure.
                set.add(Arrays.stream(ingredient.getItems())
                        .filter(stack -> !stack.isEmpty() && !stack.is(Items.BARRIER))
                        .findFirst().orElseThrow()
                        .copyWithCount(1));
            }

            /* The set thrown in one, two and three times over. */
            for (int times = 1; times <= 3; times++) {
                // kinds is built by calling StationRecipes.add for every item of the set, as many
                // times as the current round.
                final List<ItemStack> kinds = new ArrayList<>();
                for (int t = 0; t < times; t++) {
                    set.forEach(stack -> StationRecipes.add(kinds, stack));
                }
                final List<ItemStack> thrown = thrown(kinds);
                if (thrown.size() > slots) {
                    continue;  // does not fit the station
                }
                // The id of whatever rival already reads the thrown stacks, or null, is passed on
                // to choose.
                final StationRecipes.Candidate<T> found = StationRecipes.reads(rivals, thrown);
                final StationRecipes.Choice<T> input = StationRecipes.choose(rivals, kinds, slots, null,
                        found == null ? null : found.id(), false);
                if (input == null) {
                    // Only a failure if the recipe's own parts would have fitted.
                    if (StationRecipes.parts(ingredients, kinds) != null
                            && StationRecipes.fits(kinds, StationRecipes.parts(ingredients, kinds))) {
                        failures.add(recipe.id() + " x" + times + " thrown in: nothing chosen");
                    }
                    continue;
                }
                // The layout starts from the thrown stacks in the first slots, and the chosen
                // parts are then laid on top.
                final List<ItemStack> laid = laid(slots, thrown, kinds, input.parts());
                final StationRecipes.Candidate<T> reads = StationRecipes.reads(rivals, laid);
                if (reads == null) {
                    failures.add(recipe.id() + " x" + times + " thrown in: laid out as "
                            + input.candidate().id() + ", which nothing reads");
                } else if (times == 1 && !StationRecipes.matches(ingredients, laid)) {
                    // A single set must be laid out as the recipe itself.
                    failures.add(recipe.id() + " x1 thrown in: laid out as " + input.candidate().id());
                }
            }

            /* From the inventory, where the set lies twice over, as the recipe book fills it. */
            final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
            final Inventory inventory = player.getInventory();
            // The set goes into the inventory twice, each item as a fresh copy, so the shared set
            // list is left unchanged.
            for (int t = 0; t < 2; t++) {
                set.forEach(stack -> inventory.add(stack.copy()));
            }
            final StationRecipes.Filled filled = StationRecipes.fill(
                    inventory, ingredients, new ArrayList<>(), slots, 2);
            if (filled == null) {
                failures.add(recipe.id() + " from the book: nothing went in");
            } else if (!StationRecipes.matches(ingredients,
                    laid(slots, List.of(), filled.kinds(), filled.parts()))) {
                failures.add(recipe.id() + " from the book: not laid out as itself");
            }
        }
        System.out.println("[station audit] " + station + ": " + audited + " recipes, "
                + failures.size() + " failures");
        failures.forEach(failure -> System.out.println("[station audit] " + station + ": " + failure));
        helper.assertTrue(audited > 0, station + ": no recipe to audit");
        // The message names only the first failure; every failure has already been printed above.
        helper.assertTrue(failures.isEmpty(), station + ": " + failures.size()
                + " cannot be made, first: " + (failures.isEmpty() ? "" : failures.get(0)));
        helper.succeed();
    }

    // The kinds split into whole stacks, each stack separate.
    private static List<ItemStack> thrown(final List<ItemStack> kinds) {
        final List<ItemStack> thrown = new ArrayList<>();
        for (final ItemStack kind : kinds) {
            // For example, 70 of an item that stacks to 64 become stacks of 64 and 6. left may go
            // below zero on the last pass, which ends the loop.
            int left = kind.getCount();
            while (left > 0) {
                thrown.add(kind.copyWithCount(Math.min(left, kind.getMaxStackSize())));
                left -= kind.getMaxStackSize();
            }
        }
        return thrown;
    }

    // What a station would carry after putting the chosen parts in.
    private static List<ItemStack> laid(final int size, final List<ItemStack> before,
                                        final List<ItemStack> kinds, final int[] parts) {
        // Slots start empty. The "before" stacks are copied into the first slots, and any beyond
        // size are dropped.
        final ItemStack[] slots = new ItemStack[size];
        Arrays.fill(slots, ItemStack.EMPTY);
        for (int i = 0; i < before.size() && i < size; i++) {
            slots[i] = before.get(i).copy();
        }
        // The SlotStorage writes straight into the array, so what lay puts in is what the returned
        // list shows.
        StationRecipes.lay(new SlotStorage() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public ItemStack get(final int index) {
                return slots[index];
            }

            @Override
            public void set(final int index, final ItemStack stack) {
                slots[index] = stack;
            }
        }, kinds, parts);
        // The returned list is a fixed-size view over the same array.
        return Arrays.asList(slots);
    }
}

/*
 * Works out which assembly dish a list of layers makes, and makes it by laying single copies of
 * the layers on a 3x3 grid through AssemblyGrid and letting the dish's crafting recipe match and
 * assemble. dishOf tests each candidate with a one-round trial of make, so choosing a dish never
 * changes the caller's stacks. make runs on copies and takes one item from every layer each round.
 * It puts recipe remainders back into the layers or into leftovers, and merges the dishes it
 * makes.
 */
package com.galtaria.handson_delight.assembly;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Works out what makes from layers, and makes it the way the game does:
 * by laying it on a grid and letting the recipe answer.
 */
public final class Assembling {
    private Assembling() {
    }

    /**
     * dishes holds merged outputs; layers keeps one entry per input position, emptied where what
     * remains is no longer the original item; rounds counts completed rounds.
     */
    public record Made(List<ItemStack> dishes, List<ItemStack> layers, List<ItemStack> leftovers, int rounds) {
    }

    /** The dish these layers make right now, if any. */
    public static Optional<AssemblyRecipes.Assembly> dishOf(List<ItemStack> layers, Level level) {
        // A null pick never equals an id, so only the first-match pass can choose.
        return dishOf(layers, level, null);
    }

    /**
     * The dish these layers make right now, if any. With {@code picked} it takes
     * that dish whenever the layers match it; without it, or when it isn't met,
     * the first matching dish takes it.
     */
    public static Optional<AssemblyRecipes.Assembly> dishOf(List<ItemStack> layers, Level level, ResourceLocation picked) {
        List<AssemblyRecipes.Assembly> dishes = AssemblyRecipes.all();
        for (AssemblyRecipes.Assembly dish : dishes) {
            // The first pass only honours the pick; a pick that doesn't match falls through to
            // plain first-match order.
            if (dish.id().equals(picked) && makes(dish, layers, level)) return Optional.of(dish);
        }
        for (AssemblyRecipes.Assembly dish : dishes) {
            if (makes(dish, layers, level)) return Optional.of(dish);
        }
        return Optional.empty();
    }

    private static boolean makes(AssemblyRecipes.Assembly dish, List<ItemStack> layers, Level level) {
        // A slot assignment alone isn't enough: the recipe must also accept and assemble one
        // round, tried on copies.
        return AssemblyRecipes.assign(dish, layers, true) != null
            && make(dish, layers, level, 1).rounds() > 0;
    }

    /**
     * Makes up to {@code most} rounds of the dish from the layers, and hands back
     * the unused layers, the leftovers, and how many rounds it made.
     */
    public static Made make(AssemblyRecipes.Assembly dish, List<ItemStack> layers, Level level, int most) {
        List<ItemStack> current = new ArrayList<>();
        // Copies are needed because each round shrinks and replaces stacks, which would otherwise
        // drain the caller's layers.
        layers.forEach(layer -> current.add(layer.copy()));
        List<ItemStack> made = new ArrayList<>();
        List<ItemStack> leftovers = new ArrayList<>();
        // The assignment is found once, and each position keeps its slot in every round, even
        // after a remainder takes its place.
        int[] assignment = AssemblyRecipes.assign(dish, current, true);

        int rounds = 0;
        // Every layer gives one item per round, so the smallest layer bounds the rounds: layers of
        // 3 and 1 with most 5 stop after one round.
        while (assignment != null && rounds < most && current.stream().noneMatch(ItemStack::isEmpty)) {
            AssemblyGrid grid = new AssemblyGrid(dish, current, assignment);
            // Checked again each round because remainders put back into layers may no longer fit
            // the recipe.
            if (!dish.recipe().matches(grid.input(), level)) break;

            ItemStack dished = dish.recipe().assemble(grid.input(), level.registryAccess());
            if (dished.isEmpty()) break;

            NonNullList<ItemStack> remainders = dish.recipe().getRemainingItems(grid.input());
            for (int i = 0; i < current.size(); i++) {
                ItemStack layer = current.get(i);
                // leftOf runs before shrink so the last potion of a layer is still seen as a
                // potion.
                ItemStack remainder = leftOf(layer, grid.remainder(remainders, AssemblyGrid.slot(dish, assignment, i)));
                layer.shrink(1);
                if (remainder.isEmpty()) continue;
                // A used-up layer takes the remainder in place; a matching remainder with room
                // joins the stack; anything else goes to leftovers.
                if (layer.isEmpty()) current.set(i, remainder.copy());
                else if (ItemStack.isSameItemSameComponents(layer, remainder)
                    && layer.getCount() + remainder.getCount() <= layer.getMaxStackSize()) layer.grow(remainder.getCount());
                else leftovers.add(remainder.copy());
            }
            add(made, dished);
            rounds++;
        }

        for (int i = 0; i < current.size(); i++) {
            ItemStack layer = current.get(i);
            // Positions now holding another item, such as a bottle that replaced a used-up potion,
            // move to leftovers so layers only returns what is left of the originals.
            if (!layer.isEmpty() && !ItemStack.isSameItemSameComponents(layer, layers.get(i))) {
                leftovers.add(layer);
                current.set(i, ItemStack.EMPTY);
            }
        }
        return new Made(made, current, leftovers, rounds);
    }

    /**
     * What is left of this layer after a round: an empty glass bottle for a
     * potion layer when the recipe leaves nothing, otherwise the recipe's remainder.
     */
    private static ItemStack leftOf(ItemStack layer, ItemStack remainder) {
        // Only an empty remainder is swapped; a potion whose recipe leaves something gets that.
        if (remainder.isEmpty() && layer.is(Items.POTION)) return new ItemStack(Items.GLASS_BOTTLE);
        return remainder;
    }

    /**
     * Merges into the first stack with the same item and components, without a stack-size cap.
     */
    private static void add(List<ItemStack> into, ItemStack stack) {
        for (ItemStack there : into) {
            if (ItemStack.isSameItemSameComponents(there, stack)) {
                there.grow(stack.getCount());
                return;
            }
        }
        // Stored as a copy, so later grows change the list's stack and not the assembled one.
        into.add(stack.copy());
    }
}

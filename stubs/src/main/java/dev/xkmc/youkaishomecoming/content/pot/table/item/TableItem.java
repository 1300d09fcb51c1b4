// Stand-in for Youkai's Homecoming's TableItem: only what this project calls; what lies on a table, step by step along the cuisine recipes.
package dev.xkmc.youkaishomecoming.content.pot.table.item;

import dev.xkmc.youkaishomecoming.content.pot.table.recipe.CuisineRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/**
 * The stacks laid so far (an empty stack for a step shaped by hand); a table goes on to the next
 * only along a cuisine recipe: the base item first, then the recipe's own ingredients in order.
 */
public class TableItem {
    private final List<ItemStack> laid;

    /** A table with nothing laid on it. */
    public TableItem() {
        this(List.of());
    }

    private TableItem(List<ItemStack> laid) {
        this.laid = laid;
    }

    /** The table that laying {@code stack} on this one makes. */
    public Optional<TableItem> find(Level level, ItemStack stack) {
        List<ItemStack> next = new ArrayList<>(laid);
        next.add(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        return steps(level).stream().anyMatch(steps -> follows(steps, next)) ? Optional.of(new TableItem(List.copyOf(next))) : Optional.empty();
    }

    /** How many items going from {@code from} to this table takes. */
    public int getCost(TableItem from) {
        return 1;
    }

    public Optional<ItemStack> complete(Level level) {
        for (RecipeHolder<CuisineRecipe> holder : level.getRecipeManager().getAllRecipesFor(CuisineRecipe.TYPE)) {
            List<Ingredient> steps = steps(holder.value());
            if (steps.size() == laid.size() && follows(steps, laid)) return Optional.of(holder.value().getResult().copy());
        }
        return Optional.empty();
    }

    /** A model per stack laid: the item's own. */
    public List<ResourceLocation> getModels() {
        return laid.stream().filter(stack -> !stack.isEmpty()).map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem())).toList();
    }

    /** The steps that may come next. */
    public List<Ingredient> getHints(Level level) {
        return steps(level).stream().filter(steps -> steps.size() > laid.size() && follows(steps, laid))
                .map(steps -> steps.get(laid.size())).toList();
    }

    private static List<List<Ingredient>> steps(Level level) {
        return level.getRecipeManager().getAllRecipesFor(CuisineRecipe.TYPE).stream().map(holder -> steps(holder.value())).toList();
    }

    private static List<Ingredient> steps(CuisineRecipe recipe) {
        List<Ingredient> steps = new ArrayList<>();
        steps.add(Ingredient.of(BuiltInRegistries.ITEM.get(recipe.base())));
        steps.addAll(recipe.getCustomIngredients());
        return steps;
    }

    /** Whether the stacks lay the first steps, an empty step shaped by hand (an empty stack). */
    private static boolean follows(List<Ingredient> steps, List<ItemStack> stacks) {
        if (stacks.size() > steps.size()) return false;
        for (int i = 0; i < stacks.size(); i++) {
            Ingredient step = steps.get(i);
            if (step.isEmpty() ? !stacks.get(i).isEmpty() : !step.test(stacks.get(i))) return false;
        }
        return true;
    }
}

// Stand-in for Minecraft's ShapelessRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Ingredients in any order: each filled slot must take one ingredient, and each ingredient one slot. */
public class ShapelessRecipe implements CraftingRecipe {
    final ItemStack result;
    final List<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, NonNullList<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return (NonNullList<Ingredient>) ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> items = input.items().stream().filter(stack -> !stack.isEmpty()).toList();
        return items.size() == ingredients.size() && assign(items, 0, new ArrayList<>(ingredients));
    }

    private static boolean assign(List<ItemStack> items, int at, List<Ingredient> left) {
        if (at == items.size()) return true;
        for (int i = 0; i < left.size(); i++) {
            Ingredient ingredient = left.get(i);
            if (ingredient.test(items.get(at))) {
                left.remove(i);
                if (assign(items, at + 1, left)) return true;
                left.add(i, ingredient);
            }
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }
}

// Stand-in for Minecraft's SmeltingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A furnace recipe: one ingredient, its result and the cooking time; a furnace menu routes what it takes to the input. */
public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) {
        super(RecipeType.SMELTING, ingredient, result, cookingTime);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SMELTING_RECIPE;
    }
}

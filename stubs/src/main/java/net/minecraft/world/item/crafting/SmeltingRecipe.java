// Stand-in for Minecraft's SmeltingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A furnace recipe; this project only names the type. */
public abstract class SmeltingRecipe extends AbstractCookingRecipe {
    protected SmeltingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) {
        super(RecipeType.SMELTING, ingredient, result, cookingTime);
    }
}

// Stand-in for Minecraft's CampfireCookingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class CampfireCookingRecipe extends AbstractCookingRecipe {
    /**
     * Unlike Minecraft's constructor, which also takes a group, book category and experience, this
     * stub's takes only ingredient, result and cooking time.
     */
    public CampfireCookingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) {
        super(RecipeType.CAMPFIRE_COOKING, ingredient, result, cookingTime);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.CAMPFIRE_COOKING_RECIPE;
    }
}

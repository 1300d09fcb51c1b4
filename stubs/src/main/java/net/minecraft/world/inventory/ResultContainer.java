// Stand-in for Minecraft's ResultContainer: only what this project calls; the one result slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ResultContainer implements Container {
    private ItemStack result = ItemStack.EMPTY;
    /** The recipe that made the result, awarded to the player who takes it. */
    private RecipeHolder<?> recipeUsed;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        return result;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        result = stack;
    }

    @Override
    public void setChanged() {
    }

    public void setRecipeUsed(RecipeHolder<?> recipe) {
        recipeUsed = recipe;
    }

    public RecipeHolder<?> getRecipeUsed() {
        return recipeUsed;
    }
}

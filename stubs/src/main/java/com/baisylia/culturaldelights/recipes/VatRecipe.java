// Stand-in for Cultural Delights' VatRecipe: only what this project calls.
package com.baisylia.culturaldelights.recipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/** Ingredients aged in a vat into a result, bottled into a container where it names one. */
public class VatRecipe implements Recipe<CraftingInput> {
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack container;
    private final ItemStack result;

    public VatRecipe(NonNullList<Ingredient> ingredients, ItemStack container, ItemStack result) {
        this.ingredients = ingredients;
        this.container = container;
        this.result = result;
    }

    public ItemStack getContainer() {
        return container;
    }

    /** Its ingredients in any order, as a shapeless recipe takes them. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        return new ShapelessRecipe(ItemStack.EMPTY, ingredients).matches(input, level);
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
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return null;
    }
}

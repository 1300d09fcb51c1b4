// Stand-in for Barbeque's Delight's skewering recipe: only what this project reads (its public tool, food and side with their counts, its result).
package com.mao.barbequesdelight.content.recipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/** A tool threads a count of food, and a count of a side, onto the result. */
public class SkeweringRecipe implements Recipe<SingleRecipeInput> {
    public static final RecipeType<SkeweringRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("barbequesdelight", "skewering"));

    public final Ingredient tool;
    public final Ingredient ingredient;
    public final int ingredientCount;
    public final Ingredient side;
    public final int sideCount;
    public final ItemStack result;

    public SkeweringRecipe(Ingredient tool, Ingredient ingredient, int ingredientCount, Ingredient side, int sideCount, ItemStack result) {
        this.tool = tool;
        this.ingredient = ingredient;
        this.ingredientCount = ingredientCount;
        this.side = side;
        this.sideCount = sideCount;
        this.result = result;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return tool.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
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
        return TYPE;
    }
}

// Stand-in for Barbeque's Delight's grilling recipe: only what this project reads (its public ingredient and time, its result).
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

/** One item grilled on both sides, each for half the time, into the result. */
public class GrillingRecipe implements Recipe<SingleRecipeInput> {
    public static final RecipeType<GrillingRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("barbequesdelight", "grilling"));

    public final Ingredient ingredient;
    public final ItemStack result;
    public final int barbecuingTime;

    public GrillingRecipe(Ingredient ingredient, ItemStack result, int barbecuingTime) {
        this.ingredient = ingredient;
        this.result = result;
        this.barbecuingTime = barbecuingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return ingredient.test(input.item());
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
        // Null in this stub, unlike a recipe the game loads from data packs, which returns its
        // registered serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}

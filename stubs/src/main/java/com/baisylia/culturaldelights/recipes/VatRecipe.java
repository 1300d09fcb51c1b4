// Stand-in for Cultural Delights' VatRecipe: only what this project calls.
package com.baisylia.culturaldelights.recipes;

import com.baisylia.culturaldelights.util.VatTemperature;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/**
 * Ingredients aged in a vat at a temperature for a time into a result, bottled into a container where
 * it names one (Ingredient.EMPTY where it names none).
 */
public class VatRecipe implements Recipe<CraftingInput> {
    public static final RecipeType<VatRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("culturaldelights", "aging"));

    private final NonNullList<Ingredient> ingredients;
    private final Ingredient container;
    private final ItemStack result;
    private final VatTemperature temperature;
    private final int cookTime;

    public VatRecipe(NonNullList<Ingredient> ingredients, Ingredient container, ItemStack result,
            VatTemperature temperature, int cookTime) {
        this.ingredients = ingredients;
        this.container = container;
        this.result = result;
        this.temperature = temperature;
        this.cookTime = cookTime;
    }

    public Ingredient getContainer() {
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
        return TYPE;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    public VatTemperature getTemperature() {
        return temperature;
    }

    public int getCookTime() {
        return cookTime;
    }
}

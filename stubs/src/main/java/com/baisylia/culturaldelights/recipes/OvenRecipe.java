// Stand-in for Cultural Delights' loose oven recipe: only what this project calls.
package com.baisylia.culturaldelights.recipes;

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

/** Ingredients laid anywhere on the oven's tray, baked for a time into the output. */
public class OvenRecipe implements Recipe<CraftingInput> {
    public static final RecipeType<OvenRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("culturaldelights", "baking"));

    private final NonNullList<Ingredient> ingredients;
    private final ItemStack output;
    private final int cookTime;

    public OvenRecipe(NonNullList<Ingredient> ingredients, ItemStack output, int cookTime) {
        this.ingredients = ingredients;
        this.output = output;
        this.cookTime = cookTime;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    public ItemStack getOutput() {
        return output;
    }

    public int getCookTime() {
        return cookTime;
    }

    /** Its ingredients in any order, as a shapeless recipe takes them. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        return new ShapelessRecipe(ItemStack.EMPTY, ingredients).matches(input, level);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub, unlike the mod's recipe, which returns the serializer registered for
        // it.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}

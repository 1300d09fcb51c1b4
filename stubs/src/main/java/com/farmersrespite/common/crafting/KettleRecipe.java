// Stand-in for Farmer's Respite's KettleRecipe: only what this project calls; ingredients and a base fluid brewed into another.
package com.farmersrespite.common.crafting;

import com.farmersrespite.core.registry.FRRecipeTypes;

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
import net.neoforged.neoforge.fluids.FluidStack;

public class KettleRecipe implements Recipe<CraftingInput> {
    private final NonNullList<Ingredient> ingredients;
    private final FluidStack inputFluid;
    private final FluidStack resultFluid;
    private final int brewTime;

    public KettleRecipe(NonNullList<Ingredient> ingredients, FluidStack inputFluid, FluidStack resultFluid, int brewTime) {
        this.ingredients = ingredients;
        this.inputFluid = inputFluid;
        this.resultFluid = resultFluid;
        this.brewTime = brewTime;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    public FluidStack getInputFluid() {
        return inputFluid;
    }

    public FluidStack getResultFluid() {
        return resultFluid;
    }

    public int getBrewTime() {
        return brewTime;
    }

    /** Its ingredients in any order, as a shapeless recipe takes them; the kettle checks the base fluid. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        return new ShapelessRecipe(ItemStack.EMPTY, ingredients).matches(input, level);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub, unlike a recipe the game loads from data packs, which returns its
        // registered serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return FRRecipeTypes.BREWING.get();
    }
}

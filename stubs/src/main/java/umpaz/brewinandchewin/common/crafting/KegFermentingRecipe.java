// Stand-in for Brewin' and Chewin's KegFermentingRecipe: only what this project calls.
package umpaz.brewinandchewin.common.crafting;

import com.mojang.datafixers.util.Either;

import java.util.Optional;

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

import umpaz.brewinandchewin.common.registry.BnCRecipeTypes;
import umpaz.brewinandchewin.common.utility.AbstractedFluidStack;

/** Items (and a base fluid) fermented at a temperature into a fluid or an item. */
public class KegFermentingRecipe implements Recipe<CraftingInput> {
    private final NonNullList<Ingredient> ingredients;
    private final Optional<FluidIngredientWithAmount> fluidIngredient;
    private final Either<AbstractedFluidStack, ItemStack> result;
    private final int fermentTime;
    private final int temperature;

    public KegFermentingRecipe(NonNullList<Ingredient> ingredients, Optional<FluidIngredientWithAmount> fluidIngredient,
            Either<AbstractedFluidStack, ItemStack> result, int fermentTime, int temperature) {
        this.ingredients = ingredients;
        this.fluidIngredient = fluidIngredient;
        this.result = result;
        this.fermentTime = fermentTime;
        this.temperature = temperature;
    }

    public int getTemperature() {
        return temperature;
    }

    public Optional<FluidIngredientWithAmount> getFluidIngredient() {
        return fluidIngredient;
    }

    public Either<AbstractedFluidStack, ItemStack> getResult() {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    public int getFermentTime() {
        return fermentTime;
    }

    /** Its ingredients in any order, as a shapeless recipe takes them. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        return new ShapelessRecipe(ItemStack.EMPTY, ingredients).matches(input, level);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return getResultItem(registries).copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.right().orElse(ItemStack.EMPTY);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null here; Brewin' and Chewin's recipe returns the serializer its data is read with.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return BnCRecipeTypes.FERMENTING;
    }
}

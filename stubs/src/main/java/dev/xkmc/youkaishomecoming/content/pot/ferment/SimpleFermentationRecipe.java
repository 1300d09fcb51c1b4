// Stand-in for Youkai's Homecoming's SimpleFermentationRecipe: the fields this project's accessor reads (ingredients, results, inputFluid, outputFluid, time).
package dev.xkmc.youkaishomecoming.content.pot.ferment;

import java.util.ArrayList;
import java.util.List;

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
import net.neoforged.neoforge.fluids.FluidStack;

/** Items, in any order, and a fluid going in ferment into items and a fluid coming out. */
public class SimpleFermentationRecipe implements Recipe<CraftingInput> {
    /** {@code youkaisfeasts:fermentation}. */
    public static final RecipeType<SimpleFermentationRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", "fermentation"));

    final ArrayList<Ingredient> ingredients;
    final ArrayList<ItemStack> results;
    final FluidStack inputFluid;
    final FluidStack outputFluid;
    final int time;

    public SimpleFermentationRecipe(List<Ingredient> ingredients, List<ItemStack> results, FluidStack inputFluid,
                                    FluidStack outputFluid, int time) {
        this.ingredients = new ArrayList<>(ingredients);
        this.results = new ArrayList<>(results);
        this.inputFluid = inputFluid;
        this.outputFluid = outputFluid;
        this.time = time;
    }

    /** The items, each matched by one ingredient. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        NonNullList<Ingredient> list = NonNullList.create();
        list.addAll(ingredients);
        return new ShapelessRecipe(ItemStack.EMPTY, list).matches(input, level);
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return getResultItem(registries).copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return results.isEmpty() ? ItemStack.EMPTY : results.getFirst();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // No serializer in this stub, unlike recipes the game loads from data packs, which name
        // the serializer that reads them and sends them to clients.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}

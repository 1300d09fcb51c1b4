// Stand-in for Youkai's Homecoming's KettleRecipe: the fields this project's accessor reads (input, time, result), of type youkaisfeasts:kettle.
package dev.xkmc.youkaishomecoming.content.pot.kettle;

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

/** Ingredients brewed in a kettle of boiling water for a time into the result fluid. */
public class KettleRecipe implements Recipe<CraftingInput> {
    /** {@code youkaisfeasts:kettle}. */
    public static final RecipeType<KettleRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", "kettle"));

    final List<Ingredient> input;
    final int time;
    final FluidStack result;

    public KettleRecipe(List<Ingredient> input, int time, FluidStack result) {
        this.input = List.copyOf(input);
        this.time = time;
        this.result = result;
    }

    /** Its ingredients in any order, as a shapeless recipe takes them; the kettle checks the water. */
    @Override
    public boolean matches(CraftingInput items, Level level) {
        return new ShapelessRecipe(ItemStack.EMPTY, NonNullList.of(Ingredient.EMPTY, input.toArray(Ingredient[]::new))).matches(items, level);
    }

    @Override
    public ItemStack assemble(CraftingInput items, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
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

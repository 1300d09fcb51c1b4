// Stand-in for Youkai's Homecoming's pot cooking recipe: what this project reads by name (getInput, getResult, getProcessTime).
package dev.xkmc.youkaishomecoming.content.pot.cooking.core;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** Ingredients boiled in a pot for a time into the result, whose crafting remainder is the pot it is cooked in. */
public class PotCookingRecipe implements Recipe<CraftingInput> {
    /** {@code youkaisfeasts:pot_cooking}. */
    public static final RecipeType<PotCookingRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", "pot_cooking"));

    private final List<Ingredient> input;
    private final ItemStack result;
    private final int processTime;

    public PotCookingRecipe(List<Ingredient> input, ItemStack result, int processTime) {
        this.input = List.copyOf(input);
        this.result = result;
        this.processTime = processTime;
    }

    public List<Ingredient> getInput() {
        return input;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getProcessTime() {
        return processTime;
    }

    /** What of the input is still missing beside {@code in}, or null when something in it is no part of the input. */
    List<Ingredient> missing(List<ItemStack> in) {
        List<Ingredient> left = new java.util.ArrayList<>(input);
        for (ItemStack stack : in) {
            Ingredient found = left.stream().filter(ingredient -> ingredient.test(stack)).findFirst().orElse(null);
            if (found == null) return null;
            left.remove(found);
        }
        return left;
    }

    @Override
    public boolean matches(CraftingInput items, Level level) {
        List<Ingredient> left = missing(items.items().stream().filter(stack -> !stack.isEmpty()).toList());
        return left != null && left.isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput items, HolderLookup.Provider registries) {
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

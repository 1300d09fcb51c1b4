// Stand-in for Youkai's Homecoming's cuisine recipe: what this project reads by name (base, getCustomIngredients, getResult).
package dev.xkmc.youkaishomecoming.content.pot.table.recipe;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** A dish laid on the cuisine board: the item named by its base first, then its own ingredients in order (an empty one is shaped by hand). */
public class CuisineRecipe implements Recipe<CraftingInput> {
    /** {@code youkaisfeasts:cuisine}. */
    public static final RecipeType<CuisineRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", "cuisine"));

    private final ResourceLocation base;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public CuisineRecipe(ResourceLocation base, List<Ingredient> ingredients, ItemStack result) {
        this.base = base;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    public ResourceLocation base() {
        return base;
    }

    public List<Ingredient> getCustomIngredients() {
        return ingredients;
    }

    public ItemStack getResult() {
        return result;
    }

    /** The items, in order, are the base item and the ingredients laid by item (not the steps shaped by hand). */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> items = input.items().stream().filter(stack -> !stack.isEmpty()).toList();
        List<Ingredient> laid = new java.util.ArrayList<>(List.of(Ingredient.of(BuiltInRegistries.ITEM.get(base))));
        ingredients.stream().filter(ingredient -> !ingredient.isEmpty()).forEach(laid::add);
        if (items.size() != laid.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!laid.get(i).test(items.get(i))) return false;
        }
        return true;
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
}

// Stand-in for Farmer's Delight's CookingPotRecipe: only what this project calls.
package vectorwing.farmersdelight.common.crafting;

import java.util.ArrayList;
import java.util.List;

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
import net.neoforged.neoforge.items.wrapper.RecipeWrapper;

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

/** Up to six ingredients in any of the pot's six input slots, cooked into a meal served in a container. */
public class CookingPotRecipe implements Recipe<RecipeWrapper> {
    public static final int INPUT_SLOTS = 6;

    private final String group;
    private final CookingPotRecipeBookTab tab;
    private final NonNullList<Ingredient> inputItems;
    private final ItemStack output;
    private final ItemStack container;
    private final float experience;
    private final int cookTime;

    public CookingPotRecipe(String group, CookingPotRecipeBookTab tab, NonNullList<Ingredient> inputItems,
                            ItemStack output, ItemStack container, float experience, int cookTime) {
        this.group = group;
        this.tab = tab;
        this.inputItems = inputItems;
        // The container is stored exactly as given, even when empty; Farmer's Delight instead
        // falls back to the output's crafting remainder when no container is given, which this
        // stub does not do.
        this.output = output;
        this.container = container;
        this.experience = experience;
        this.cookTime = cookTime;
    }

    public String getGroup() {
        return group;
    }

    public CookingPotRecipeBookTab getRecipeBookTab() {
        return tab;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return inputItems;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    public ItemStack getOutputContainer() {
        return container;
    }

    public float getExperience() {
        return experience;
    }

    public int getCookTime() {
        return cookTime;
    }

    /** Its ingredients in any order among the six input slots, as a shapeless recipe takes them. */
    @Override
    public boolean matches(RecipeWrapper input, Level level) {
        List<ItemStack> there = new ArrayList<>();
        for (int slot = 0; slot < Math.min(INPUT_SLOTS, input.size()); slot++) there.add(input.getItem(slot));
        return new ShapelessRecipe(ItemStack.EMPTY, inputItems).matches(CraftingInput.of(there.size(), 1, there), level);
    }

    @Override
    public ItemStack assemble(RecipeWrapper input, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.COOKING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.COOKING.get();
    }
}

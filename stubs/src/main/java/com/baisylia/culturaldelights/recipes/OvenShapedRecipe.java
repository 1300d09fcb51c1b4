// Stand-in for Cultural Delights' shaped oven recipe: only what this project calls.
package com.baisylia.culturaldelights.recipes;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/** Ingredients laid in a pattern (Ingredient.EMPTY for a gap) on the oven's tray, baked into the output. */
public class OvenShapedRecipe extends OvenRecipe {
    public static final RecipeType<OvenShapedRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("culturaldelights", "baking_shaped"));

    private final int width;
    private final int height;

    public OvenShapedRecipe(int width, int height, NonNullList<Ingredient> pattern, ItemStack output, int cookTime) {
        super(pattern, output, cookTime);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pattern anywhere on the tray, as a shaped recipe takes it. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        return new ShapedRecipe(width, height, getIngredients(), ItemStack.EMPTY).matches(input, level);
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}

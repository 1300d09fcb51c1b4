/*
 * Recipes the game tests build for themselves: a shapeless craft, a cut on the cutting board and a
 * cooking pot meal, each from the parts a test names, and the id a holder of one is kept under.
 * whileHolding lets a test's recipes stand beside the level's own for the length of its checks and
 * then puts the level's recipes back as they were.
 */
package com.galtaria.handson_delight.gametest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/**
 * Test recipes and the recipes a level holds while a test runs.
 */
public final class TestRecipes {
    private TestRecipes() {
    }

    /** The id a test recipe's holder is kept under. */
    public static ResourceLocation key(ResourceLocation id) {
        return id;
    }

    /** A shapeless craft of these ingredients. */
    public static ShapelessRecipe shapeless(ItemStack result, Ingredient... ingredients) {
        return new ShapelessRecipe(result, NonNullList.of(Ingredient.EMPTY, ingredients));
    }

    /** A cut of the input with the tool, giving the results. */
    public static CuttingBoardRecipe cutting(Ingredient input, Ingredient tool, ItemStack... results) {
        return new CuttingBoardRecipe(input, tool, List.of(results));
    }

    /** A cooking pot meal of the inputs, served in the container. */
    public static CookingPotRecipe cooking(CookingPotRecipeBookTab tab, List<Ingredient> inputs, ItemStack result,
            ItemStack container, float experience, int cookTime) {
        return new CookingPotRecipe("", tab, NonNullList.of(Ingredient.EMPTY, inputs.toArray(Ingredient[]::new)),
                result, container, experience, cookTime);
    }

    /**
     * Runs the checks while the recipes hold these holders beside their own, each in place of any
     * recipe of its id, and restores the recipes afterwards, also when a check fails.
     */
    public static void whileHolding(RecipeManager recipes, List<RecipeHolder<?>> held, Runnable checks) {
        List<RecipeHolder<?>> before = List.copyOf(recipes.getRecipes());
        Map<ResourceLocation, RecipeHolder<?>> during = new LinkedHashMap<>();
        before.forEach(holder -> during.put(holder.id(), holder));
        held.forEach(holder -> during.put(holder.id(), holder));
        recipes.replaceRecipes(during.values());
        try {
            checks.run();
        } finally {
            recipes.replaceRecipes(before);
        }
    }
}

/*
 * Groups a cooking pot's contents by kind and picks a cooking pot recipe for them. The actual
 * counting and choosing is done by StationRecipes. Ingredients are read from each recipe with
 * empty entries removed. Each recipe holder is wrapped as a candidate keyed by its id. The generic
 * choice is then unwrapped into this file's Choice record.
 */
package com.galtaria.handson_delight.station;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * Ingredient counting and recipe choice for the cooking pot. The work itself is done by
 * {@link StationRecipes}.
 */
public final class PotRecipes {
    private PotRecipes() {
    }

    /** A chosen recipe, the parts it takes, and whether it fits. */
    public record Choice(RecipeHolder<CookingPotRecipe> recipe, int[] parts, boolean fits) {
    }

    public static List<Ingredient> ingredients(CookingPotRecipe recipe) {
        // Empty ingredients are filtered out so they never count as a part to match. A recipe made
        // only of empty entries yields an empty list.
        return recipe.getIngredients().stream().filter(i -> !i.isEmpty()).toList();
    }

    /** One entry per kind of item in the pot; counting lives in {@link StationRecipes}. */
    public static List<ItemStack> kinds(KitchenPot pot) {
        List<ItemStack> kinds = new ArrayList<>();
        // Every slot is visited, empty ones included. Each stack goes through add, so how stacks
        // are grouped and counted is decided by StationRecipes.add.
        for (int i = 0; i < pot.handson$slots(); i++) {
            add(kinds, pot.handson$getItem(i));
        }
        return kinds;
    }

    public static void add(List<ItemStack> kinds, ItemStack stack) {
        StationRecipes.add(kinds, stack);
    }

    public static int[] parts(List<Ingredient> ingredients, List<ItemStack> kinds) {
        return StationRecipes.parts(ingredients, kinds);
    }

    public static int servings(List<ItemStack> kinds, int[] parts) {
        return StationRecipes.servings(kinds, parts);
    }

    public static boolean fits(List<ItemStack> kinds, int[] parts) {
        return StationRecipes.fits(kinds, parts);
    }

    public static int kept(List<ItemStack> kinds, int[] parts) {
        return StationRecipes.kept(kinds, parts);
    }

    public static List<StationRecipes.Candidate<RecipeHolder<CookingPotRecipe>>> candidates(
            List<RecipeHolder<CookingPotRecipe>> recipes) {
        // Each candidate carries the holder's id, for matching against the wanted and found ids in
        // choose, and its non-empty ingredients.
        return StationRecipes.candidates(recipes, RecipeHolder::id, h -> ingredients(h.value()));
    }

    /** See {@link StationRecipes#choose}. */
    public static Choice choose(List<RecipeHolder<CookingPotRecipe>> recipes, List<ItemStack> kinds,
                                int slots, ResourceLocation wanted, ResourceLocation found, boolean overflow) {
        StationRecipes.Choice<RecipeHolder<CookingPotRecipe>> choice =
                StationRecipes.choose(candidates(recipes), kinds, slots, wanted, found, overflow);
        // A null from StationRecipes.choose, meaning no recipe was chosen, is passed on as null.
        // Otherwise the candidate's holder, parts and fit are copied into this file's record.
        return choice == null ? null : new Choice(choice.candidate().recipe(), choice.parts(), choice.fits());
    }
}

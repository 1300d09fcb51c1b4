// Stand-in for Farmer's Respite's FRRecipeTypes: only what this project calls.
package com.farmersrespite.core.registry;

import java.util.function.Supplier;

import com.farmersrespite.common.crafting.KettleRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

public final class FRRecipeTypes {
    /**
     * This stub never adds the type to the recipe type registry, unlike Farmer's Respite, which
     * registers its brewing type.
     */
    private static final RecipeType<KettleRecipe> BREWING_TYPE = RecipeType.simple(ResourceLocation.fromNamespaceAndPath("farmersrespite", "brewing"));
    public static final Supplier<RecipeType<KettleRecipe>> BREWING = () -> BREWING_TYPE;

    private FRRecipeTypes() {
    }
}

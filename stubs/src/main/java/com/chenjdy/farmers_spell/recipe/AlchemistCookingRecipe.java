// Stand-in for Farmer's Spell's AlchemistCookingRecipe: only what this project calls; a cooking pot recipe that may need a school of magic.
package com.chenjdy.farmers_spell.recipe;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

public class AlchemistCookingRecipe extends CookingPotRecipe {
    /** The alchemist pot's own recipe type, registered as {@code farmers_spell:alchemist_cooking}. */
    public static final RecipeType<AlchemistCookingRecipe> ALCHEMIST_COOKING =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("farmers_spell", "alchemist_cooking"));

    private final ResourceLocation requiredSchool;

    public AlchemistCookingRecipe(String group, CookingPotRecipeBookTab tab, NonNullList<Ingredient> inputItems, ItemStack output,
                                  ItemStack container, float experience, int cookTime, ResourceLocation requiredSchool) {
        super(group, tab, inputItems, output, container, experience, cookTime);
        this.requiredSchool = requiredSchool;
    }

    /** The school whose scroll the pot needs, or null for any. */
    public ResourceLocation getRequiredSchool() {
        return requiredSchool;
    }

    @Override
    public RecipeType<?> getType() {
        return ALCHEMIST_COOKING;
    }
}

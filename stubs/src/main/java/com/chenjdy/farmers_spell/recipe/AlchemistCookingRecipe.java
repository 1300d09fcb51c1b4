// Stand-in for Farmer's Spell's AlchemistCookingRecipe: only what this project calls; a cooking pot recipe that may need a school of magic.
package com.chenjdy.farmers_spell.recipe;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

public class AlchemistCookingRecipe extends CookingPotRecipe {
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
}

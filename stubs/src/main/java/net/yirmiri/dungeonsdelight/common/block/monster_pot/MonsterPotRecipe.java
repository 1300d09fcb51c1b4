// Stand-in for Dungeons Delight's MonsterPotRecipe: only what this project calls; matched as a cooking pot recipe.
package net.yirmiri.dungeonsdelight.common.block.monster_pot;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

public class MonsterPotRecipe extends CookingPotRecipe {
    public MonsterPotRecipe(String group, CookingPotRecipeBookTab tab, NonNullList<Ingredient> inputItems,
                            ItemStack output, ItemStack container, float experience, int cookTime) {
        super(group, tab, inputItems, output, container, experience, cookTime);
    }
}

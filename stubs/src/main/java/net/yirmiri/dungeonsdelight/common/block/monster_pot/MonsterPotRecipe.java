// Stand-in for Dungeons Delight's MonsterPotRecipe: only what this project calls; matched as a cooking pot recipe.
package net.yirmiri.dungeonsdelight.common.block.monster_pot;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

public class MonsterPotRecipe extends CookingPotRecipe {
    /** The monster pot's own recipe type, registered as {@code dungeonsdelight:monster_cooking}. */
    public static final RecipeType<MonsterPotRecipe> MONSTER_COOKING =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("dungeonsdelight", "monster_cooking"));

    public MonsterPotRecipe(String group, CookingPotRecipeBookTab tab, NonNullList<Ingredient> inputItems,
                            ItemStack output, ItemStack container, float experience, int cookTime) {
        super(group, tab, inputItems, output, container, experience, cookTime);
    }

    @Override
    public RecipeType<?> getType() {
        return MONSTER_COOKING;
    }
}

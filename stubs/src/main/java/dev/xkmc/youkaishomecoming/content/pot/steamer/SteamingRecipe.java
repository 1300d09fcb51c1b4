// Stand-in for Youkai's Homecoming's steaming recipe: a cooking recipe of the type this project reads, youkaisfeasts:steaming.
package dev.xkmc.youkaishomecoming.content.pot.steamer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

public class SteamingRecipe extends AbstractCookingRecipe {
    public static final RecipeType<SteamingRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", "steaming"));

    public SteamingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) {
        super(TYPE, ingredient, result, cookingTime);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub, unlike loaded recipes, which name their serializer.
        return null;
    }
}

// Stand-in for Brewin' and Chewin's BnCRecipeTypes: only what this project calls.
package umpaz.brewinandchewin.common.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

import umpaz.brewinandchewin.common.crafting.KegFermentingRecipe;
import umpaz.brewinandchewin.common.crafting.KegPouringRecipe;

public final class BnCRecipeTypes {
    /**
     * Left unregistered, unlike Brewin' and Chewin's own recipe types.
     */
    public static final RecipeType<KegFermentingRecipe> FERMENTING =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("brewinandchewin", "fermenting"));
    public static final RecipeType<KegPouringRecipe> KEG_POURING =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("brewinandchewin", "keg_pouring"));

    private BnCRecipeTypes() {
    }
}

// Stand-in for EMI's VanillaEmiRecipeCategories: only what this project calls.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class VanillaEmiRecipeCategories {
    /**
     * The icon is an empty stack here, whereas EMI's is the crafting table.
     */
    public static final EmiRecipeCategory CRAFTING = new EmiRecipeCategory(
            ResourceLocation.fromNamespaceAndPath("minecraft", "crafting"), EmiStack.of(ItemStack.EMPTY));

    private VanillaEmiRecipeCategories() {
    }
}

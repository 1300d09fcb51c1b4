// Stand-in for EMI's EmiStack: only what this project calls.
package dev.emi.emi.api.stack;

import net.minecraft.world.item.ItemStack;

public final class EmiStack implements EmiIngredient {
    private final ItemStack stack;

    private EmiStack(ItemStack stack) {
        this.stack = stack;
    }

    public static EmiStack of(ItemStack stack) {
        return new EmiStack(stack);
    }
}

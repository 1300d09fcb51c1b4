// Stand-in for Youkai's Homecoming's SlipBottleItem: only what this project calls; no slip bottles exist here.
package dev.xkmc.youkaishomecoming.content.item.fluid;

import net.minecraft.world.item.ItemStack;

public final class SlipBottleItem {
    private SlipBottleItem() {
    }

    public static boolean isSlipContainer(ItemStack stack) {
        return false;
    }

    public static ItemStack getContentStack(ItemStack stack) {
        return ItemStack.EMPTY;
    }

    public static ItemStack drain(ItemStack stack) {
        return stack;
    }
}

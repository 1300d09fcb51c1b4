// Stand-in for Minecraft's ItemColors: only what this project calls; no item has a colour handler here.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public class ItemColors {
    /** The tint of one layer of an item, -1 (white) where no handler colours it. */
    public int getColor(ItemStack stack, int tintIndex) {
        return -1;
    }
}

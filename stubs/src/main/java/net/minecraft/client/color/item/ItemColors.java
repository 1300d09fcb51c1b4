// Stand-in for Minecraft's ItemColors: only what this project calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** Tints of items by layer; the stand-in client registers none, so every layer is untinted. */
public class ItemColors {
    public int getColor(ItemStack stack, int tintIndex) {
        return -1;
    }
}

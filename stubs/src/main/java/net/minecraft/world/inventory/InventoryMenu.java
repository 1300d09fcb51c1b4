// Stand-in for Minecraft's InventoryMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class InventoryMenu {
    private ItemStack carried = ItemStack.EMPTY;

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }
}

// Stand-in for Minecraft's Container: only what this project calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    default ItemStack removeItem(int slot, int amount) {
        ItemStack taken = getItem(slot).split(amount);
        setChanged();
        return taken;
    }

    default int getMaxStackSize() {
        return 99;
    }
}

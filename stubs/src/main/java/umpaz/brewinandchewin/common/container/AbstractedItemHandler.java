// Stand-in for Brewin' and Chewin's AbstractedItemHandler: only what this project calls.
package umpaz.brewinandchewin.common.container;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A row of item slots. */
public class AbstractedItemHandler {
    private final NonNullList<ItemStack> items;

    public AbstractedItemHandler(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public ItemStack getStackInSlot(int slot) {
        return items.get(slot);
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        items.set(slot, stack);
    }
}

// Stand-in for NeoForge's ItemStackHandler: only what this project calls; slots over a list of stacks.
package net.neoforged.neoforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandlerModifiable {
    protected final NonNullList<ItemStack> stacks;

    public ItemStackHandler(int size) {
        this(NonNullList.withSize(size, ItemStack.EMPTY));
    }

    /** Slots over the given list: a block entity's own stacks stay where they are. */
    public ItemStackHandler(NonNullList<ItemStack> stacks) {
        this.stacks = stacks;
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack there = stacks.get(slot);
        return simulate ? there.copyWithCount(Math.min(amount, there.getCount())) : there.split(amount);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack there = stacks.get(slot);
        int moved = there.isEmpty() || ItemStack.isSameItemSameComponents(there, stack)
                ? Math.min(stack.getCount(), stack.getMaxStackSize() - there.getCount()) : 0;
        if (moved <= 0) return stack;
        if (!simulate && there.isEmpty()) stacks.set(slot, stack.copyWithCount(moved));
        else if (!simulate) there.grow(moved);
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
    }
}

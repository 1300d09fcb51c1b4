// Stand-in for NeoForge's ItemStackHandler: only what this project calls; slots over a list of stacks.
package net.neoforged.neoforge.items;

import java.util.Collections;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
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
        if (simulate) return there.copyWithCount(Math.min(amount, there.getCount()));
        ItemStack taken = there.split(amount);
        if (!taken.isEmpty()) onContentsChanged(slot);
        return taken;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack there = stacks.get(slot);
        int moved = there.isEmpty() || ItemStack.isSameItemSameComponents(there, stack)
                ? Math.min(stack.getCount(), stack.getMaxStackSize() - there.getCount()) : 0;
        if (moved <= 0) return stack;
        if (!simulate && there.isEmpty()) stacks.set(slot, stack.copyWithCount(moved));
        else if (!simulate) there.grow(moved);
        if (!simulate) onContentsChanged(slot);
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    /** Called when a slot's stack is set, put into or taken from; a block entity's handler tells its block. */
    protected void onContentsChanged(int slot) {
    }

    /** The filled slots, saved as the game saves a container's items. */
    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        return ContainerHelper.saveAllItems(new CompoundTag(), stacks, registries);
    }

    /** Empties every slot and loads the saved ones. */
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        Collections.fill(stacks, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, stacks, registries);
    }
}

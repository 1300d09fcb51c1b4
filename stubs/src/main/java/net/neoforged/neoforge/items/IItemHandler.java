// Stand-in for NeoForge's IItemHandler: only what this project calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Takes up to {@code amount} from a slot; a simulation leaves the slot as it is. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    /** Puts as much of the stack into a slot as it takes; what did not fit comes back. A simulation leaves the slot as it is. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);
}

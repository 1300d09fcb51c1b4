// Stand-in for Minecraft's ContainerSynchronizer: only what this project calls.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Sends a menu's slots and carried stack to its player's client. */
public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);
}

// Stand-in for Minecraft's Slot: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public int getContainerSlot() {
        return slot;
    }

    public int index;

    /** Takes up to {@code amount} of the slot's stack out of its container. */
    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    /** The stack was taken out of the slot. */
    public void onTake(Player player, ItemStack stack) {
        container.setChanged();
    }
}

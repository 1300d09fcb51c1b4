// Stand-in for Minecraft's Inventory: only what this project calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (hotbar first), 4 armour slots, then the offhand at 40. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + 5;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot > SLOT_OFFHAND) return ItemStack.EMPTY;
        if (slot < INVENTORY_SIZE) return items.get(slot);
        return slot < SLOT_OFFHAND ? armor.get(slot - INVENTORY_SIZE) : offhand.get(0);
    }

    /**
     * Any slot past 40 lands in the off hand here; Minecraft ignores slots past the last.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot < SLOT_OFFHAND) armor.set(slot - INVENTORY_SIZE, stack);
        else offhand.set(0, stack);
    }

    /**
     * Reads any main slot; Minecraft gives an empty stack unless the selected slot is hotbar 0 to
     * 8.
     */
    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** Puts the stack into matching stacks first, then empty slots; whatever fits leaves the stack. */
    /** How many of {@code item} the main inventory, armour and off hand hold together. */
    public int countItem(Item item) {
        int count = 0;
        for (List<ItemStack> part : List.of(items, armor, offhand)) {
            for (ItemStack stack : part) if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Merges into main slots from 0 on; Minecraft tries the selected slot and the off hand first.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            ItemStack there = items.get(slot);
            if (!there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                if (moved > 0) {
                    there.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.split(stack.getMaxStackSize()));
            }
        }
        return stack.isEmpty();
    }

    /** As add, dropping what does not fit. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /**
     * Does nothing here; Minecraft counts each change.
     */
    @Override
    public void setChanged() {
    }

    public boolean contains(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty() && ItemStack.isSameItemSameComponents(getItem(slot), stack)) return true;
        }
        return false;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty() && ItemStack.isSameItemSameComponents(items.get(slot), stack)) return slot;
        }
        return -1;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    public void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) setItem(slot, ItemStack.EMPTY);
    }
}

// Stand-in for Minecraft's TransientCraftingContainer: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/** A crafting grid of its own width and height, owned by a menu, which it tells of each change. */
public class TransientCraftingContainer implements CraftingContainer {
    private final AbstractContainerMenu menu;
    private final int width;
    private final int height;
    private final NonNullList<ItemStack> items;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.menu = menu;
        this.width = width;
        this.height = height;
        this.items = NonNullList.withSize(width * height, ItemStack.EMPTY);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        menu.slotsChanged(this);
    }

    /** The grid as a recipe reads it. */
    @Override
    public CraftingInput asCraftInput() {
        return CraftingInput.of(width, height, items);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setChanged() {
    }
}

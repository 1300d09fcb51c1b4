// Stand-in for Minecraft's TransientCraftingContainer: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/** A crafting grid of its own width and height, owned by a menu. */
public class TransientCraftingContainer {
    private final int width;
    private final int height;
    private final NonNullList<ItemStack> items;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.width = width;
        this.height = height;
        this.items = NonNullList.withSize(width * height, ItemStack.EMPTY);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /** The grid as a recipe reads it. */
    public CraftingInput asCraftInput() {
        return CraftingInput.of(width, height, items);
    }
}

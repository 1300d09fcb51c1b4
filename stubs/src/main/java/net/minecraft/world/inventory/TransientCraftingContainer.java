// Stand-in for Minecraft's TransientCraftingContainer: only what this project calls.
package net.minecraft.world.inventory;

import java.util.stream.IntStream;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.crafting.CraftingInput;

/** A crafting grid of its own width and height, owned by a menu, which it tells of each change. */
public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final AbstractContainerMenu menu;
    private final int width;
    private final int height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.menu = menu;
        this.width = width;
        this.height = height;
    }

    /** Each change, a stack set or taken, is told to the menu. */
    @Override
    public void setChanged() {
        menu.slotsChanged(this);
    }

    /** The grid as a recipe reads it. */
    @Override
    public CraftingInput asCraftInput() {
        return CraftingInput.of(width, height, IntStream.range(0, getContainerSize()).mapToObj(this::getItem).toList());
    }
}

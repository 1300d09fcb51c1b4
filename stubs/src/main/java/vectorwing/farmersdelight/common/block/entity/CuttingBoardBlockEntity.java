// Stand-in for Farmer's Delight's CuttingBoardBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/** The board holds one stack. */
public class CuttingBoardBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> stored = NonNullList.withSize(1, ItemStack.EMPTY);
    private boolean carving;

    public CuttingBoardBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getStoredItem() {
        return stored.get(0);
    }

    public void setStoredItem(ItemStack stack) {
        stored.set(0, stack);
        carving = false;
        setChanged();
    }

    /** Sticks one of the tool into the empty board; false when something lies on it. */
    public boolean carveToolOnBoard(ItemStack tool) {
        if (!getStoredItem().isEmpty()) return false;
        setStoredItem(tool.split(1));
        carving = true;
        return true;
    }

    /** Whether a tool stands in the board. */
    public boolean isItemCarvingBoard() {
        return carving && !getStoredItem().isEmpty();
    }

    /** The one slot, over the same stack. */
    public ItemStackHandler getInventory() {
        return new ItemStackHandler(stored);
    }
}

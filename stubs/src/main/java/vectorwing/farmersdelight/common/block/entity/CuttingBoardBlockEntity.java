// Stand-in for Farmer's Delight's CuttingBoardBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The board holds one stack. */
public class CuttingBoardBlockEntity extends BlockEntity {
    private ItemStack stored = ItemStack.EMPTY;
    private boolean carving;

    public CuttingBoardBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getStoredItem() {
        return stored;
    }

    public void setStoredItem(ItemStack stack) {
        stored = stack;
        carving = false;
        setChanged();
    }

    /** Sticks one of the tool into the empty board; false when something lies on it. */
    public boolean carveToolOnBoard(ItemStack tool) {
        if (!stored.isEmpty()) return false;
        setStoredItem(tool.split(1));
        carving = true;
        return true;
    }

    /** Whether a tool stands in the board. */
    public boolean isItemCarvingBoard() {
        return carving && !stored.isEmpty();
    }
}

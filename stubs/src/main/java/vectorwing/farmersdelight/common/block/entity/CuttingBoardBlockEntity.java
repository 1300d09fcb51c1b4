// Stand-in for Farmer's Delight's CuttingBoardBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The board holds one stack. */
public class CuttingBoardBlockEntity extends BlockEntity {
    private ItemStack stored = ItemStack.EMPTY;

    public CuttingBoardBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getStoredItem() {
        return stored;
    }

    public void setStoredItem(ItemStack stack) {
        stored = stack;
        setChanged();
    }
}

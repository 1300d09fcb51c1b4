// Stand-in for Farmer's Delight's SkilletBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A skillet holds one stack, fried while the block below heats it. */
public class SkilletBlockEntity extends BlockEntity {
    private ItemStack stored = ItemStack.EMPTY;
    private boolean heated;

    public SkilletBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getStoredStack() {
        return stored;
    }

    public void setStoredStack(ItemStack stack) {
        stored = stack;
        setChanged();
    }

    public boolean isHeated() {
        return heated;
    }

    public void setHeated(boolean heated) {
        this.heated = heated;
    }
}

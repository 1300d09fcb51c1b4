// Stand-in for Farmer's Delight's SkilletBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/** A skillet holds one stack, fried while the block below heats it. */
public class SkilletBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> stored = NonNullList.withSize(1, ItemStack.EMPTY);
    private boolean heated;

    public SkilletBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getStoredStack() {
        return stored.get(0);
    }

    public void setStoredStack(ItemStack stack) {
        stored.set(0, stack);
        setChanged();
    }

    public boolean isHeated() {
        return heated;
    }

    public void setHeated(boolean heated) {
        this.heated = heated;
    }

    /** The one slot, over the same stack. */
    public ItemStackHandler getInventory() {
        return new ItemStackHandler(stored);
    }
}

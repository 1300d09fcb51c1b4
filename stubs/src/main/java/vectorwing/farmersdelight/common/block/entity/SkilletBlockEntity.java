// Stand-in for Farmer's Delight's SkilletBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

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

    /** Takes what fits of the stack into the pan and hands back the rest. */
    public ItemStack addItemToCook(ItemStack stack, Player player) {
        if (stored.isEmpty()) {
            setStoredStack(stack.split(stack.getMaxStackSize()));
        } else if (ItemStack.isSameItemSameComponents(stored, stack)) {
            int moved = Math.min(stack.getCount(), stored.getMaxStackSize() - stored.getCount());
            stored.grow(moved);
            stack.shrink(moved);
            setChanged();
        }
        return stack;
    }

    public boolean isHeated() {
        return heated;
    }

    public void setHeated(boolean heated) {
        this.heated = heated;
    }

    /** The one slot, over the stored stack. */
    public ItemStackHandler getInventory() {
        return new ItemStackHandler(1) {
            @Override
            public ItemStack getStackInSlot(int slot) {
                return getStoredStack();
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                setStoredStack(stack);
            }
        };
    }
}

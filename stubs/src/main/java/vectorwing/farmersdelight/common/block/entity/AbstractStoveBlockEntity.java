// Stand-in for Farmer's Delight's AbstractStoveBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.refabricated.inventory.ItemStackHandler;

/** A stove top with its grilling slots. */
public abstract class AbstractStoveBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items;

    protected AbstractStoveBlockEntity(BlockPos pos, BlockState state, int slots) {
        super(pos, state);
        items = NonNullList.withSize(slots, ItemStack.EMPTY);
    }

    public NonNullList<ItemStack> items() {
        return items;
    }

    public Stream<ItemStack> streamItems() {
        return items.stream();
    }

    /** The grilling slots, over the same stacks. */
    public ItemStackHandler getItems() {
        return new ItemStackHandler(items);
    }

    /** The first empty grilling slot, or -1 when all are full. */
    public int getNextEmptySlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return -1;
    }
}

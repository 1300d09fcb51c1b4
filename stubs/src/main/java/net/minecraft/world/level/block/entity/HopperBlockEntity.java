// Stand-in for Minecraft's HopperBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A hopper's five slots. */
public class HopperBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }
}

// Stand-in for Minecraft's HopperBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** A hopper's five slots. */
public class HopperBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int cooldown;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    /**
     * The server's tick: every eighth tick one item of its first slot that can go goes down into the
     * block below, through that block's item handler (as NeoForge's hopper reaches a block that is no
     * container), into the first of its slots that takes it.
     */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldown > 0) return;
        hopper.cooldown = 8;
        BlockPos below = pos.below();
        IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, below, level.getBlockState(below),
                level.getBlockEntity(below), Direction.UP);
        if (target == null) return;
        for (ItemStack stack : hopper.items) {
            for (int slot = 0; !stack.isEmpty() && slot < target.getSlots(); slot++) {
                if (target.insertItem(slot, stack.copyWithCount(1), false).isEmpty()) {
                    stack.shrink(1);
                    hopper.setChanged();
                    return;
                }
            }
        }
    }
}

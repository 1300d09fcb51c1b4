// Stand-in for Minecraft's BlockItem: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /** Used on a block, the item places its own block beside it. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Sets the block in the state it chooses for the placement and uses up one of the stack; a refused placement fails. */
    public InteractionResult place(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        if (state == null) return InteractionResult.FAIL;
        context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL);
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}

// Stand-in for Farmer's Delight's StoveBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;
import vectorwing.farmersdelight.common.block.entity.StoveBlockEntity;

public class StoveBlock extends AbstractStoveBlock implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StoveBlockEntity(pos, state);
    }

    /** The server cooks on the stove each tick; the client smokes. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // This stub ignores the type argument and returns a ticker whatever it is; Farmer's
        // Delight checks the type against the stove's own.
        return level.isClientSide() ? (BlockEntityTicker<T>) (BlockEntityTicker<StoveBlockEntity>) StoveBlockEntity::animationTick
                : (BlockEntityTicker<T>) (BlockEntityTicker<AbstractStoveBlockEntity>) AbstractStoveBlockEntity::serverTick;
    }
}

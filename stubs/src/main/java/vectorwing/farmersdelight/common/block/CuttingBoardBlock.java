// Stand-in for Farmer's Delight's CuttingBoardBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity;

public class CuttingBoardBlock extends Block implements EntityBlock {
    /** The board is replaced or broken; what it drops is the host's. */
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CuttingBoardBlockEntity(pos, state);
    }
}

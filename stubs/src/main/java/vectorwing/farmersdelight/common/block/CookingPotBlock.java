// Stand-in for Farmer's Delight's CookingPotBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;

public class CookingPotBlock extends Block implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CookingPotBlockEntity(pos, state);
    }

    /** The server cooks in the pot each tick. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<CookingPotBlockEntity>) CookingPotBlockEntity::cookingTick;
    }

    /** Steam and bubbles over a heated pot; particles are drawn by nothing here. */
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }
}

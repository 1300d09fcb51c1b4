// Stand-in for Farmer's Delight's SkilletBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;

public class SkilletBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /** Whether the skillet stands on something below it. */
    public static final BooleanProperty SUPPORT = BooleanProperty.create("support");

    public SkilletBlock() {
        super(FACING, WATERLOGGED, SUPPORT);
    }

    /** The skillet cooks in a fifth of the campfire's time (beef's 600 in the 120 the project's tests read); each fire-aspect level takes a fifth off that. */
    public static int getSkilletCookingTime(int originalCookingTime, int fireAspectLevel) {
        int time = originalCookingTime / 5;
        for (int level = 0; level < fireAspectLevel; level++) time -= time / 5;
        return Math.max(1, time);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SkilletBlockEntity(pos, state);
    }

    /** The server cooks in the pan each tick. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<SkilletBlockEntity>) SkilletBlockEntity::cookingTick;
    }
}

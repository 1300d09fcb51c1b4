// Stand-in for Brewin' and Chewin's KegBlock: only what this project calls.
package umpaz.brewinandchewin.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import umpaz.brewinandchewin.common.block.entity.KegBlockEntity;

/** A keg, lying or standing ({@code vertical}); on the server its keg ferments each tick. */
public class KegBlock extends Block implements EntityBlock {
    public static final BooleanProperty VERTICAL = BooleanProperty.create("vertical");

    public KegBlock() {
        super(VERTICAL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KegBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (at, pos, now, entity) -> {
            if (entity instanceof KegBlockEntity keg) KegBlockEntity.fermentingTick(at, pos, now, keg);
        };
    }
}

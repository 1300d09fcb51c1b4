// Stand-in for Farmer's Respite's KettleBlock: only what this project calls.
package com.farmersrespite.common.block;

import com.farmersrespite.common.block.entity.KettleBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A kettle with a lid (on while {@code lid} is true, as it is placed); on the server its kettle brews each tick, on the client it bubbles. */
public class KettleBlock extends Block implements EntityBlock {
    public static final BooleanProperty LID = BooleanProperty.create("lid");

    public KettleBlock() {
        super(LID);
        registerDefaultState(defaultBlockState().setValue(LID, true));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KettleBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (at, pos, now, entity) -> {
            if (!(entity instanceof KettleBlockEntity kettle)) return;
            if (at.isClientSide()) KettleBlockEntity.animationTick(at, pos, now, kettle);
            else KettleBlockEntity.brewingTick(at, pos, now, kettle);
        };
    }
}

// Stand-in for Cultural Delights' OvenBlock: only what this project calls.
package com.baisylia.culturaldelights.block.custom;

import com.baisylia.culturaldelights.block.entity.custom.OvenBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** An oven, lit while heat stands under it, with a door that opens; on the server its oven bakes each tick. */
public class OvenBlock extends Block implements EntityBlock {
    public OvenBlock() {
        super(BlockStateProperties.LIT, BlockStateProperties.OPEN);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OvenBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (at, pos, now, entity) -> {
            if (entity instanceof OvenBlockEntity oven) OvenBlockEntity.tick(at, pos, now, oven);
        };
    }
}

// Stand-in for Miner's Delight's CopperPotBlock: only what this project calls.
package com.sammy.minersdelight.content.block.copper_pot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CopperPotBlock extends Block implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CopperPotBlockEntity(pos, state);
    }

    /** The server cooks in the pot each tick. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<CopperPotBlockEntity>) CopperPotBlockEntity::cookingTick;
    }
}

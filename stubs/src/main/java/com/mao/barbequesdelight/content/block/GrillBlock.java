// Stand-in for Barbeque's Delight's GrillBlock: what its mixin targets (animateTick), holding a GrillBlockEntity that it ticks.
package com.mao.barbequesdelight.content.block;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GrillBlock extends Block implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GrillBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (at, pos, on, entity) -> {
            if (entity instanceof GrillBlockEntity grill) GrillBlockEntity.tick(at, pos, on, grill);
        };
    }

    /** A heated grill sizzles on the client while something grills on it. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof GrillBlockEntity grill && grill.isHeated()
                && Arrays.stream(grill.entries).anyMatch(entry -> !entry.stack.isEmpty())) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS, 0.5f, 1f, false);
        }
    }
}

// Stand-in for Farmer's Respite's KettleBlockEntity: only what this project calls.
package com.farmersrespite.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class KettleBlockEntity extends BlockEntity {
    public KettleBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}

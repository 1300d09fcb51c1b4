// Stand-in for Cultural Delights' OvenBlockEntity: only what this project calls.
package com.baisylia.culturaldelights.block.entity.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class OvenBlockEntity extends BlockEntity {
    public OvenBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}

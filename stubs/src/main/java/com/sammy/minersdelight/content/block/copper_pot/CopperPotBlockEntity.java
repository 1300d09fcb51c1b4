// Stand-in for Miner's Delight's CopperPotBlockEntity: only what this project calls.
package com.sammy.minersdelight.content.block.copper_pot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CopperPotBlockEntity extends BlockEntity {
    public CopperPotBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}

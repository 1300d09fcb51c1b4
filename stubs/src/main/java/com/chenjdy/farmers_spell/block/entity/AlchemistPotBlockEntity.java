// Stand-in for Farmer's Spell's AlchemistPotBlockEntity: only what this project calls.
package com.chenjdy.farmers_spell.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AlchemistPotBlockEntity extends BlockEntity {
    public AlchemistPotBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}

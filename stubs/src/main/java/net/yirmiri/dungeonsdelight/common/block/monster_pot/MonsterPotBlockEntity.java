// Stand-in for Dungeons Delight's MonsterPotBlockEntity: only what this project calls.
package net.yirmiri.dungeonsdelight.common.block.monster_pot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MonsterPotBlockEntity extends BlockEntity {
    public MonsterPotBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}

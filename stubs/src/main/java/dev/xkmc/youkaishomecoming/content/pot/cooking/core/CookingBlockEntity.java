// Stand-in for Youkai's Homecoming's CookingBlockEntity: only what this project calls.
package dev.xkmc.youkaishomecoming.content.pot.cooking.core;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CookingBlockEntity extends BlockEntity {
    public CookingBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}

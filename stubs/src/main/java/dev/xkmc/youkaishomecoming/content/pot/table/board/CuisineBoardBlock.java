// Stand-in for Youkai's Homecoming's cuisine board block: plain, it holds a CuisineBoardBlockEntity.
package dev.xkmc.youkaishomecoming.content.pot.table.board;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CuisineBoardBlock extends Block implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CuisineBoardBlockEntity(pos, state);
    }
}

// Stand-in for Farmer's Delight's AbstractStoveBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class AbstractStoveBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    protected AbstractStoveBlock() {
        super(BlockStateProperties.HORIZONTAL_FACING, LIT);
    }

    /** Whether something stands on the stove's top, so nothing can be grilled there. */
    public static boolean isStoveTopCovered(Level level, BlockPos pos, BlockState state) {
        return !level.getBlockState(pos.above()).isAir();
    }
}

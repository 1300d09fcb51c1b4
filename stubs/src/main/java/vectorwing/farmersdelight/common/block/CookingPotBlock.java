// Stand-in for Farmer's Delight's CookingPotBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class CookingPotBlock extends Block {
    /** Steam and bubbles over a heated pot; particles are drawn by nothing here. */
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }
}

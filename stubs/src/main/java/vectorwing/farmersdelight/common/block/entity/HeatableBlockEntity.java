// Stand-in for Farmer's Delight's HeatableBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;

public interface HeatableBlockEntity {
    /** Whether a lit campfire or a lit stove stands right below {@code pos}. */
    default boolean isHeated(Level level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return (below.getBlock() instanceof CampfireBlock || below.getBlock() instanceof AbstractStoveBlock)
                && below.getValue(BlockStateProperties.LIT);
    }
}

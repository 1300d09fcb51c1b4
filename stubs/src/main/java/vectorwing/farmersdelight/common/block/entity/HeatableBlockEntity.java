// Stand-in for Farmer's Delight's HeatableBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface HeatableBlockEntity {
    boolean isHeated(Level level, BlockPos pos);
}

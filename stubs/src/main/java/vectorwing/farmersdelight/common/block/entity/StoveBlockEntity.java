// Stand-in for Farmer's Delight's StoveBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

/** The stove with its six grilling slots. */
public class StoveBlockEntity extends AbstractStoveBlockEntity {
    public StoveBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, RecipeType.CAMPFIRE_COOKING);
    }

    /** Smoke from the food on the stove; particles are drawn by nothing here. */
    public void addSmokeParticles() {
    }
}

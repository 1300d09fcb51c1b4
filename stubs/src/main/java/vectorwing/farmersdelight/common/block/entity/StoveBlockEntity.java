// Stand-in for Farmer's Delight's StoveBlockEntity: only what this project calls.
package vectorwing.farmersdelight.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;

/** The stove with its six grilling slots. */
public class StoveBlockEntity extends AbstractStoveBlockEntity {
    public StoveBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, RecipeType.CAMPFIRE_COOKING);
    }

    /** Smoke rising from each food on the stove. */
    public void addSmokeParticles() {
        for (ItemStack food : items()) {
            if (!food.isEmpty()) level.addParticle(ParticleTypes.SMOKE, worldPosition.getX() + 0.5, worldPosition.getY() + 0.9,
                    worldPosition.getZ() + 0.5, 0, 0.05, 0);
        }
    }

    /** The stove's client tick: lit with food on it, it smokes. */
    public static void animationTick(Level level, BlockPos pos, BlockState state, StoveBlockEntity stove) {
        if (state.getValue(AbstractStoveBlock.LIT) && stove.items().stream().anyMatch(food -> !food.isEmpty())) stove.addSmokeParticles();
    }
}

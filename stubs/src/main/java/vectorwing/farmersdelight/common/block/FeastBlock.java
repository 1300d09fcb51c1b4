// Stand-in for Farmer's Delight's FeastBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

public class FeastBlock extends net.minecraft.world.level.block.Block {
}

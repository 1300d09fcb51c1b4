// Stand-in for Farmer's Delight's PieBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

public class PieBlock extends net.minecraft.world.level.block.Block {
}

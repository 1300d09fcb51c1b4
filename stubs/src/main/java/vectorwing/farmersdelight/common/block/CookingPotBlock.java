// Stand-in for Farmer's Delight's CookingPotBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

import net.minecraft.world.level.block.Block;

public class CookingPotBlock extends Block {
}

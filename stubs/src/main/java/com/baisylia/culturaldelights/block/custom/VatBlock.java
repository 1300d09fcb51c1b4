// Stand-in for Cultural Delights' VatBlock: only what this project calls.
package com.baisylia.culturaldelights.block.custom;

import net.minecraft.world.level.block.Block;

public class VatBlock extends Block {
}

// Stand-in for Minecraft's BlockColors: only what this project calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Block tints; no block registers one here, so every block is untinted (-1). */
public class BlockColors {
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        return -1;
    }
}

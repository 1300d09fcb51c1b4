// Stand-in for Minecraft's BlockAndLightGetter: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndLightGetter extends BlockGetter {
    /** Full sky light and no block light: the stand-in world has no light engine. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : 0;
    }
}

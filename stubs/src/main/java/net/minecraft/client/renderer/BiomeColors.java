// Stand-in for Minecraft's BiomeColors: only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Biome tints; the stand-in world has one biome, with the plains' water. */
public final class BiomeColors {
    private static final int WATER = 0x3F76E4;

    private BiomeColors() {}

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return WATER;
    }
}

/*
 * Samples block and sky light so that cleared or hidden blocks do not darken their surroundings.
 * brightness takes the brightest value from the position itself and its six non-open neighbours;
 * an open neighbour is skipped, except above under sky light, where the column is climbed until a
 * solid block is found.
 */
package com.galtaria.diegesis.impl.client.render;

import com.galtaria.diegesis.impl.client.HiddenBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.LightLayer;

/**
 * Light sampling that looks past cleared and hidden blocks.
 */
public final class OpenLight {

    /**
     * The highest light level.
     */
    private static final int FULL = 15;

    /** Whether the block at {@code pos} is cleared or hidden. */
    public static boolean isOpen(BlockPos pos) {
        return ClearBlocks.hides(pos) || HiddenBlocks.isHidden(pos);
    }

    /**
     * Brightness at {@code pos}, raised to what its non-open neighbours give
     * minus one. Sky light from above is read from the first non-open block up
     * the column and passes through undimmed when it is full.
     */
    public static int brightness(BlockAndLightGetter level, LightLayer layer, BlockPos pos) {
        int light = level.getBrightness(layer, pos);
        BlockPos.MutableBlockPos around = new BlockPos.MutableBlockPos();
        for (Direction side : Direction.values()) {
            around.setWithOffset(pos, side);
            boolean fromAbove = layer == LightLayer.SKY && side == Direction.UP;
            // For sky light, climb past open blocks above.
            while (fromAbove && isOpen(around)) around.move(Direction.UP);
            if (isOpen(around)) continue;
            int there = level.getBrightness(layer, around);
            // A neighbour at 10 raises a position at 3 to 9; full sky light found above stays 15
            // instead of dropping to 14.
            light = Math.max(light, fromAbove && there == FULL ? FULL : there - 1);
        }
        // A neighbour at 0 contributes -1, so the result is clamped back to 0.
        return Math.max(0, light);
    }

    private OpenLight() {}
}

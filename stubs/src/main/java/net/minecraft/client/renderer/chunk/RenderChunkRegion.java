// Stand-in for Minecraft's RenderChunkRegion: a mixin target; no chunk is meshed here.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks a chunk section's mesh is built from: here read from the level itself. */
public class RenderChunkRegion {
    private final Level level;

    public RenderChunkRegion(Level level) {
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}

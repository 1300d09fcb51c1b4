// Stand-in for Minecraft's ItemBlockRenderTypes: only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;

/** The chunk layer each block draws in; no block here sets another layer, so all draw solid. */
public class ItemBlockRenderTypes {
    public static RenderType getChunkRenderType(BlockState state) {
        return RenderType.solid();
    }
}

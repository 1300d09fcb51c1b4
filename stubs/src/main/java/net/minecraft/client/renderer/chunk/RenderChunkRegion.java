// Stand-in for Minecraft's RenderChunkRegion: a mixin target only; no chunk is meshed here.
package net.minecraft.client.renderer.chunk;

public class RenderChunkRegion {
}

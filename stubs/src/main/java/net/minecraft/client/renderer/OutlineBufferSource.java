// Stand-in for Minecraft's OutlineBufferSource: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();

    /**
     * Ignored here; the game tints outline vertices with this colour.
     */
    public void setColor(int red, int green, int blue, int alpha) {
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return buffers.getBuffer(type);
    }

    public void endOutlineBatch() {
        buffers.endBatch();
    }
}

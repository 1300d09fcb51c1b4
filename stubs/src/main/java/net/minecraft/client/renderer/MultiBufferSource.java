// Stand-in for Minecraft's MultiBufferSource: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.SequencedMap;

/** Hands out the vertex buffer for each render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Both factories ignore their buffers here; the game's sources write vertices into them.
     */
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource();
    }

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixed, ByteBufferBuilder shared) {
        return new BufferSource();
    }

    /** Buffers that draw nothing when ended: the stand-in has no renderer. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NOTHING = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return NOTHING;
        }

        public void endLastBatch() {
        }

        /**
         * Ending a batch draws nothing here; the game uploads and draws the buffered vertices.
         */
        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}

/*
 * Captures vertices written through VertexConsumer calls, one recorder per render type, and later
 * hands each batch to an OrderedSubmitNodeCollector as a custom-geometry callback that replays the
 * same calls. Callers get a consumer from getBuffer, write vertices, then submit one type or all
 * of them. Submitting snapshots the vertices and resets the count, so the recorder can be filled
 * again. clear drops pending vertices without submitting them and keeps each recorder's array for
 * reuse.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.client.SceneBuffers;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Records vertices per render type, then submits them as custom geometry into an
 * {@link OrderedSubmitNodeCollector}.
 */
final class RecordedBuffers implements SceneBuffers {

    /**
     * Insertion-ordered, so submitAll submits types in the order getBuffer first requested them.
     * Recorders are never removed, only emptied.
     */
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Repeated requests for the same type return the same recorder, so vertices from separate
        // callers accumulate into one batch.
        return recorders.computeIfAbsent(type, t -> new Recorder());
    }

    /// Submits one render type's recorded vertices, if it has any, and resets it.
    void submit(OrderedSubmitNodeCollector collector, RenderType type) {
        Recorder recorder = recorders.get(type);
        // A type that was never requested, or whose vertices were already submitted, has no
        // recorder or a zero count and submits nothing.
        if (recorder != null && recorder.count > 0) {
            recorder.submit(collector, type);
        }
    }

    void submitAll(OrderedSubmitNodeCollector collector) {
        recorders.forEach((type, recorder) -> {
            if (recorder.count > 0) {
                recorder.submit(collector, type);
            }
        });
    }

    boolean has(RenderType type) {
        Recorder recorder = recorders.get(type);
        return recorder != null && recorder.count > 0;
    }

    void clear() {
        // Only the counts are reset; the arrays keep their grown size, and stale ints beyond count
        // are overwritten by later addVertex calls before they are read.
        recorders.values().forEach(r -> r.count = 0);
    }

    /// Stores vertices packed in an int array, `STRIDE` ints each: a flag word telling
    /// which attributes were set, followed by the attribute values.
    private static final class Recorder implements VertexConsumer {

        private static final int COLOR = 1;
        private static final int UV = 2;
        private static final int UV1 = 4;
        private static final int UV2 = 8;
        private static final int NORMAL = 16;
        private static final int LINE_WIDTH = 32;
        /**
         * Slots written per vertex: 0 flags, 1 to 3 position, 4 color, 5 and 6 uv, 7 uv1, 8 uv2, 9
         * to 11 normal, 12 line width.
         */
        private static final int STRIDE = 15;

        /**
         * Starts with room for 256 vertices and doubles as needed.
         */
        private int[] data = new int[STRIDE * 256];
        private int count;
        /**
         * Offset of the current vertex, where the setters write, so every setter must follow an
         * addVertex; a setter called before the first vertex indexes below zero and throws.
         */
        private int at = -STRIDE;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Doubles when the next vertex would not fit: the initial 3840 ints hold 256 vertices,
            // and the 257th grows the array to 7680.
            if ((count + 1) * STRIDE > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            at = count++ * STRIDE;
            // Flags are cleared per vertex, so attributes not set on this vertex are skipped on
            // replay rather than taken from an older vertex that used the same slot.
            data[at] = 0;
            data[at + 1] = Float.floatToRawIntBits(x);
            data[at + 2] = Float.floatToRawIntBits(y);
            data[at + 3] = Float.floatToRawIntBits(z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs into one ARGB int with each channel masked to 8 bits: r 255, g 128, b 0, a 255
            // give 0xFFFF8000.
            return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
        }

        @Override
        public VertexConsumer setColor(int color) {
            data[at] |= COLOR;
            data[at + 4] = color;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            data[at] |= UV;
            data[at + 5] = Float.floatToRawIntBits(u);
            data[at + 6] = Float.floatToRawIntBits(v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            data[at] |= UV1;
            // u goes in the low and v in the high 16 bits; values outside 0 to 65535 keep only
            // their low 16 bits, so -1 replays as 65535.
            data[at + 7] = (v & 0xFFFF) << 16 | (u & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            data[at] |= UV2;
            data[at + 8] = (v & 0xFFFF) << 16 | (u & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            data[at] |= NORMAL;
            data[at + 9] = Float.floatToRawIntBits(x);
            data[at + 10] = Float.floatToRawIntBits(y);
            data[at + 11] = Float.floatToRawIntBits(z);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            data[at] |= LINE_WIDTH;
            data[at + 12] = Float.floatToRawIntBits(width);
            return this;
        }

        void submit(OrderedSubmitNodeCollector collector, RenderType type) {
            // Copies only the used part, because the callback may run after this recorder has been
            // reset and refilled; the copy keeps the submitted vertices from changing.
            int[] vertices = Arrays.copyOf(data, count * STRIDE);
            int vertexCount = count;
            count = 0;
            // A fresh PoseStack is passed and the pose given to the callback is ignored, so
            // positions are replayed exactly as recorded.
            collector.submitCustomGeometry(new PoseStack(), type,
                    (pose, buffer) -> replay(vertices, vertexCount, buffer));
        }

        private static void replay(int[] vertices, int vertexCount, VertexConsumer buffer) {
            for (int i = 0; i < vertexCount; i++) {
                int at = i * STRIDE;
                int flags = vertices[at];
                buffer.addVertex(Float.intBitsToFloat(vertices[at + 1]),
                        Float.intBitsToFloat(vertices[at + 2]),
                        Float.intBitsToFloat(vertices[at + 3]));
                if ((flags & COLOR) != 0) {
                    buffer.setColor(vertices[at + 4]);
                }
                if ((flags & UV) != 0) {
                    buffer.setUv(Float.intBitsToFloat(vertices[at + 5]),
                            Float.intBitsToFloat(vertices[at + 6]));
                }
                if ((flags & UV1) != 0) {
                    // Unpacks in the order it was packed, low half as u and high half as v.
                    buffer.setUv1(vertices[at + 7] & 0xFFFF, vertices[at + 7] >>> 16);
                }
                if ((flags & UV2) != 0) {
                    buffer.setUv2(vertices[at + 8] & 0xFFFF, vertices[at + 8] >>> 16);
                }
                if ((flags & NORMAL) != 0) {
                    buffer.setNormal(Float.intBitsToFloat(vertices[at + 9]),
                            Float.intBitsToFloat(vertices[at + 10]),
                            Float.intBitsToFloat(vertices[at + 11]));
                }
                if ((flags & LINE_WIDTH) != 0) {
                    buffer.setLineWidth(Float.intBitsToFloat(vertices[at + 12]));
                }
            }
        }
    }
}

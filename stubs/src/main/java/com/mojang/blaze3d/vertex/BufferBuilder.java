// Stand-in for Minecraft's BufferBuilder: only what this project calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Writes each vertex into the byte buffer at the format's size, its position first. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int start;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.bytes = bytes;
        this.mode = mode;
        this.format = format;
        this.start = bytes.buffer.position();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ByteBuffer buffer = bytes.reserve(format.getVertexSize());
        int at = buffer.position();
        buffer.putFloat(x).putFloat(y).putFloat(z);
        buffer.position(at + format.getVertexSize());
        vertices++;
        return this;
    }

    /**
     * The attribute setters store nothing here. Only the position is written, and the rest of each
     * vertex's bytes keep whatever the buffer held, whereas Minecraft writes each attribute into
     * its slot.
     */
    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    /** The vertices written, or null when there are none. */
    public MeshData build() {
        if (vertices == 0) {
            return null;
        }
        ByteBuffer all = bytes.buffer;
        ByteBuffer slice = all.duplicate().order(all.order()).position(start).limit(all.position()).slice()
                .order(all.order());
        return new MeshData(slice, new MeshData.DrawState(format, vertices, mode));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }
}

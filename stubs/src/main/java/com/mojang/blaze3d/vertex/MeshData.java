// Stand-in for Minecraft's MeshData: only what this project calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    /**
     * Frees nothing here; Minecraft releases the vertex memory on close.
     */
    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
    }
}

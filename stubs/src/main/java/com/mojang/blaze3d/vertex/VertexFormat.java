// Stand-in for Minecraft's VertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

/** A vertex layout; here only its size in bytes, with the position first. */
public class VertexFormat {
    private final int vertexSize;

    VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public enum Mode {
        LINES, TRIANGLES, QUADS
    }
}

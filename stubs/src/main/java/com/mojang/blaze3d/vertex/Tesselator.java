// Stand-in for Minecraft's Tesselator: only what this project calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    /**
     * Made when the class loads, unlike Minecraft's Tesselator, whose getInstance fails until
     * Tesselator.init has run.
     */
    private static final Tesselator INSTANCE = new Tesselator();
    private final ByteBufferBuilder buffer = new ByteBufferBuilder(1536);

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        buffer.close();
        return new BufferBuilder(buffer, mode, format);
    }
}

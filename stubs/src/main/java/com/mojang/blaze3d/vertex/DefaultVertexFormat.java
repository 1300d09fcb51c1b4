// Stand-in for Minecraft's DefaultVertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

/**
 * Each format here holds only its byte size, with no elements.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(36);
    public static final VertexFormat POSITION_TEX = new VertexFormat(20);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16);
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(20);
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat(28);

    private DefaultVertexFormat() {}
}

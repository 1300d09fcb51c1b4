// Stand-in for Minecraft's GlStateManager: only what this project calls.
package com.mojang.blaze3d.platform;

/** OpenGL calls; here they do nothing. */
public final class GlStateManager {
    private GlStateManager() {}

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) {
    }

    public enum SourceFactor {
        ONE, SRC_ALPHA, DST_COLOR
    }

    public enum DestFactor {
        ONE, ONE_MINUS_SRC_ALPHA
    }
}

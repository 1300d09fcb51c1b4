// Stand-in for Minecraft's RenderTarget: only what this project calls.
package com.mojang.blaze3d.pipeline;

/** A framebuffer; here only its size is kept. */
public class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void resize(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
    }

    public void bindWrite(boolean setViewport) {
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
    }

    public void clear(boolean onOsx) {
    }

    public void setFilterMode(int mode) {
    }

    public int getColorTextureId() {
        return 0;
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void destroyBuffers() {
    }
}

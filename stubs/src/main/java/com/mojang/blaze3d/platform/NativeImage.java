// Stand-in for Minecraft's NativeImage: only what this project calls.
package com.mojang.blaze3d.platform;

/** An image held as ints, one per pixel. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[x + y * width] = abgr;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[x + y * width];
    }

    @Override
    public void close() {
    }
}

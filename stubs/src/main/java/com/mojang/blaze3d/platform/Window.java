// Stand-in for Minecraft's Window: only what this project calls.
package com.mojang.blaze3d.platform;

/** The game window: its size in pixels and its GUI scale. */
public final class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil((double) width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil((double) height / guiScale);
    }
}

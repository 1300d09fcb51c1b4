// Stand-in for Minecraft's SpriteContents: only what this project calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite's pixels: here a size, every texel opaque (placeholder art). */
public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean isTransparent(int frame, int x, int y) {
        return false;
    }
}

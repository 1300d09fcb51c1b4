// Stand-in for Minecraft's SpriteContents: only what this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

/** A sprite's pixels: here a size, every texel opaque (placeholder art). */
public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    /** The sprite's pixels, a blank placeholder. */
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.originalImage = new NativeImage(width, height, false);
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

// Stand-in for Minecraft's TextureAtlasSprite: only what this project calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite's place on its atlas. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /**
     * Unlike Minecraft's constructor, which works out the UV bounds from the atlas size and the
     * sprite's pixel position, this one takes them directly.
     */
    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, float u0, float v0, float u1,
                              float v1) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }
}

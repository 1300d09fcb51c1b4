// Stand-in for Minecraft's TextureAtlas: only what this project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** An atlas handing out one sprite per id, each a 16x16 cell of its own. */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation id) {
        return sprites.computeIfAbsent(id, key -> {
            float cell = 1f / 64;
            int index = sprites.size();
            float u = index % 64 * cell;
            float v = index / 64 % 64 * cell;
            return new TextureAtlasSprite(location, new SpriteContents(key, 16, 16), u, v, u + cell, v + cell);
        });
    }
}

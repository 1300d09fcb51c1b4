// Stand-in for Minecraft's TextureManager: only what this project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The loaded textures by id; the block and particle atlases are there from the start. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();

    public TextureManager() {
        textures.put(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
        textures.put(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }

    public void register(ResourceLocation id, AbstractTexture texture) {
        textures.put(id, texture);
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = dynamicIds.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        register(id, texture);
        return id;
    }
}

// Stand-in for Minecraft's ModelManager: only what this project calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.fabricmc.fabric.api.client.model.loading.v1.ExtraModelKey;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** The baked models; with no model files loaded, every lookup gives the missing model. */
public class ModelManager {
    private final TextureManager textures;
    private final BakedModel missing;

    /** The atlases are the texture manager's; the missing model's sprite is its block atlas's missing one. */
    public ModelManager(TextureManager textures) {
        this.textures = textures;
        TextureAtlasSprite sprite = getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(ResourceLocation.withDefaultNamespace("missingno"));
        this.missing = new BakedModel() {
            @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }
            @Override public boolean useAmbientOcclusion() { return false; }
            @Override public boolean isGui3d() { return false; }
            @Override public boolean usesBlockLight() { return false; }
            @Override public boolean isCustomRenderer() { return false; }
            @Override public TextureAtlasSprite getParticleIcon() { return sprite; }
            @Override public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
            @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
        };
    }

    public BakedModel getMissingModel() {
        return missing;
    }

    /** Fabric's lookup of an extra model by its key. */
    public BakedModel getModel(ExtraModelKey<BakedModel> key) {
        return missing;
    }

    public BakedModel getModel(ModelResourceLocation location) {
        return missing;
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return (TextureAtlas) textures.getTexture(location);
    }
}

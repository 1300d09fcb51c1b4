// Stand-in for Minecraft's ModelManager: only what this project calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/** The baked models; with no model files loaded, each baked location holds what the bake gave it, any other the missing model. */
public class ModelManager {
    private final TextureManager textures;
    private final BakedModel missing;
    private final Map<ModelResourceLocation, BakedModel> baked = new HashMap<>();

    /** The atlases are the texture manager's; the missing model is a full cube, one face a side, in its block atlas's missing sprite. */
    public ModelManager(TextureManager textures) {
        this.textures = textures;
        TextureAtlasSprite sprite = getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(ResourceLocation.withDefaultNamespace("missingno"));
        Map<Direction, List<BakedQuad>> faces = new HashMap<>();
        for (Direction side : Direction.values()) faces.put(side, List.of(face(side, sprite)));
        this.missing = new BakedModel() {
            @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return side == null ? List.of() : faces.get(side); }
            @Override public boolean useAmbientOcclusion() { return false; }
            @Override public boolean isGui3d() { return false; }
            @Override public boolean usesBlockLight() { return false; }
            @Override public boolean isCustomRenderer() { return false; }
            @Override public TextureAtlasSprite getParticleIcon() { return sprite; }
            @Override public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
            @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
        };
    }

    /** The face of the unit cube on that side: four corners, eight ints each (position, colour, uv, light, normal). */
    private static BakedQuad face(Direction side, TextureAtlasSprite sprite) {
        int[] data = new int[32];
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        float at = side.getStepX() + side.getStepY() + side.getStepZ() > 0 ? 1 : 0;
        for (int corner = 0; corner < 4; corner++) {
            float a = corners[corner][0], b = corners[corner][1];
            float[] pos = switch (side.getAxis()) {
                case X -> new float[] {at, a, b};
                case Y -> new float[] {a, at, b};
                case Z -> new float[] {a, b, at};
            };
            for (int i = 0; i < 3; i++) data[corner * 8 + i] = Float.floatToRawIntBits(pos[i]);
            data[corner * 8 + 3] = 0xFFFFFFFF;
            data[corner * 8 + 4] = Float.floatToRawIntBits(sprite.getU(a));
            data[corner * 8 + 5] = Float.floatToRawIntBits(sprite.getV(b));
        }
        return new BakedQuad(data, -1, side, sprite, true);
    }

    /** The game's bake ends: the loader has changed the baked models by location, and this keeps them. */
    public void baked(Map<ModelResourceLocation, BakedModel> models) {
        baked.putAll(models);
    }

    public BakedModel getMissingModel() {
        return missing;
    }

    /** Fabric's lookup of an extra model by its key. */
    public BakedModel getModel(ExtraModelKey<BakedModel> key) {
        return missing;
    }

    public BakedModel getModel(ModelResourceLocation location) {
        return baked.getOrDefault(location, missing);
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return (TextureAtlas) textures.getTexture(location);
    }
}

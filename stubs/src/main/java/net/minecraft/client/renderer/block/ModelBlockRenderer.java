// Stand-in for Minecraft's ModelBlockRenderer: only what this project calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Puts a model's quads into a consumer. */
public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int light, int overlay) {
        for (BakedQuad quad : quads(model, state, RandomSource.create(42L))) {
            // Tints every quad here; the game tints only tinted quads.
            consumer.putBulkData(pose, quad, red, green, blue, 1.0F, light, overlay);
        }
    }

    /**
     * Ignores checkSides and lights each quad from pos, unshaded; the game culls hidden faces and
     * lights them per side.
     */
    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
                               PoseStack pose, VertexConsumer consumer, boolean checkSides, RandomSource random,
                               long seed, int overlay) {
        random.setSeed(seed);
        int light = LevelRenderer.getLightColor(level, pos);
        for (BakedQuad quad : quads(model, state, random)) {
            consumer.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay);
        }
    }

    private static List<BakedQuad> quads(BakedModel model, BlockState state, RandomSource random) {
        List<BakedQuad> all = new ArrayList<>();
        for (Direction side : Direction.values()) {
            all.addAll(model.getQuads(state, side, random));
        }
        all.addAll(model.getQuads(state, null, random));
        return all;
    }
}

/*
 * Logs a one-time diagnostic about how the cooking pot is drawn. check fetches the state's baked
 * model and returns at once if it is the same model as on the last call. Otherwise it scans the
 * model's quads for an up-facing face at the floor height and looks up the block entity renderer.
 * The last pack in the resource stack of the pot's blockstate file is named in the warning.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.handson_delight.HandsOnDelight;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Warns, once per baked model, when the cooking pot in the world looks drawn
 * by another mod or resource pack: its model lacks this mod's floor face, or
 * the pot has no block entity renderer. The warning names the model, the pack
 * on top of the pot's blockstate file, and the renderer.
 */
final class PotLookCheck {
    /** The blockstate file whose top pack is named in the warning. */
    private static final ResourceLocation STATE_FILE =
            ResourceLocation.fromNamespaceAndPath("farmersdelight", "blockstates/cooking_pot.json");

    /** Height of this mod's floor face in the pot model. */
    private static final float FLOOR = 0.125F;

    /**
     * Tolerance for comparing float vertex heights, since a baked position may not equal 0.125
     * exactly.
     */
    private static final float EPSILON = 1.0e-4F;

    /**
     * Only the last model is remembered, so alternating between two models checks each one again,
     * and any new model object is also checked again.
     */
    private static BakedModel checked;

    private PotLookCheck() {}

    static void check(BlockState state, BlockEntity pot) {
        Minecraft minecraft = Minecraft.getInstance();
        BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
        if (model == checked) return;
        // Each baked model is checked only once.
        checked = model;

        // A null pot gives a null renderer, which the warning prints as "none".
        BlockEntityRenderer<BlockEntity> renderer = pot == null ? null
                : minecraft.getBlockEntityRenderDispatcher().getRenderer(pot);

        // Look for the floor face this mod's pot model provides.
        boolean ours = hasOurFloor(model, state);

        // A healthy pot has both the floor and a renderer; anything else is reported.
        if (ours && renderer != null) return;

        // Name the pack on top of the blockstate file's stack.
        List<Resource> stack = minecraft.getResourceManager().getResourceStack(STATE_FILE);
        // The last entry of the stack is taken as its top; an empty stack is logged as "none".
        String pack = stack.isEmpty() ? "none" : stack.get(stack.size() - 1).sourcePackId();
        HandsOnDelight.LOGGER.warn(
                "Hands-On Delight: the cooking pot in the world is drawn by another mod or resource pack, "
                        + "so the station's spoon and soup may not fit it. Baked model: {} ({}), block state from pack: {}, "
                        + "block entity renderer: {}. Please report this with your mod list.",
                model.getClass().getName(),
                ours ? "this mod's floor found" : "this mod's floor missing",
                pack,
                renderer == null ? "none" : renderer.getClass().getName());
    }

    /** Whether the model has an up-facing quad lying flat at floor height. */
    private static boolean hasOurFloor(BakedModel model, BlockState state) {
        // A fixed seed keeps the quads returned the same from call to call for models that vary
        // with the random source.
        RandomSource random = RandomSource.create(42L);
        // Covers both the up-culled quads and the unculled ones, since a floor inside the pot may
        // sit in either list.
        for (Direction side : new Direction[] {Direction.UP, null}) {
            for (BakedQuad quad : model.getQuads(state, side, random)) {
                if (quad.getDirection() == Direction.UP && allAt(quad.getVertices(), FLOOR)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether all four vertices of the quad lie at height {@code y}. */
    private static boolean allAt(int[] vertices, float y) {
        // Baked vertex data is packed ints with the same count per vertex, so dividing by four
        // gives the stride; offset 1 in each vertex is the y position, read back from its float
        // bits.
        int stride = vertices.length / 4;
        for (int vertex = 0; vertex < 4; vertex++) {
            // One vertex off by more than EPSILON rejects the whole quad: a quad at y 0.125
            // passes, and one with a corner at 0.1 fails.
            if (Math.abs(Float.intBitsToFloat(vertices[vertex * stride + 1]) - y) > EPSILON) return false;
        }
        return true;
    }
}

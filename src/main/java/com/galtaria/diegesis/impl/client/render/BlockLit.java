/*
 * Draws a baked block model inside a scene that may be scaled and rotated relative to the level,
 * with its light read from the real level. The scene transform is composed with the current pose
 * to find the model's world-space axes. If the model's up axis stays vertical and its X axis lies
 * along a world axis, a copy turned by whole quarters is handed to the vanilla model renderer, so
 * the renderer sees each face pointing at its true world neighbour. Otherwise every quad is shaded
 * from its world-space normal and lit from the block it faces. Turned copies are cached per source
 * model.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a block model lit from the level around it.
 *
 * <p>When the block stands upright and turned by whole quarters, the model is turned to match and
 * handed to vanilla's block renderer. Otherwise each quad is shaded by its world-space normal and
 * lit from the block next to the face it points toward.
 */
final class BlockLit {
    /**
     * Ints per vertex in packed quad data: the format's size in bytes divided by four bytes per
     * int.
     */
    private static final int STRIDE = DefaultVertexFormat.BLOCK.getVertexSize() / 4;
    /**
     * Int index of the packed normal within a vertex; its low byte holds X and its third byte
     * holds Z, both as signed bytes.
     */
    private static final int NORMAL = 7;
    /**
     * A unit axis counts as aligned with a world axis when its component along that axis exceeds
     * this value, which allows for rounding in the composed matrix.
     */
    private static final float SQUARE = 0.9999F;

    /**
     * Weak keys let the turned copies go once their source model is no longer held elsewhere. Slot
     * 0 is never filled, since a zero turn returns the model itself.
     */
    private static final Map<BakedModel, BakedModel[]> TURNED = new WeakHashMap<>();

    private BlockLit() {
    }

    /**
     * Draws a block with the station's own shading.
     *
     * <p>{@code toWorld} maps the station's vectors into the world — the scene's scale and spin.
     * Only directions are taken from it, so its translation does not matter.
     */
    static void draw(BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
                     VertexConsumer consumer, Matrix4f toWorld) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // The pose applies first and then the scene transform, carrying local block vectors all
        // the way into world space.
        Matrix4f world = new Matrix4f(toWorld).mul(poseStack.last().pose());
        Vector3f x = world.transformDirection(new Vector3f(1.0F, 0.0F, 0.0F)).normalize();
        Vector3f y = world.transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        // Upright means the model's up axis lies within the tolerance of world up; tilted or
        // upside-down blocks take the per-quad path.
        boolean upright = y.y > SQUARE;
        // Also requiring X to lie along world X or Z guarantees that the yaw is a whole number of
        // quarter turns.
        boolean square = upright && (Math.abs(x.x) > SQUARE || Math.abs(x.z) > SQUARE);
        if (square) {
            // Converts the yaw of the model's X axis into quarter turns, wrapped to 0..3. For
            // example, x = (0, 0, -1) gives atan2(1, 0) = π/2, which is one quarter.
            int quarters = Math.floorMod(Math.round((float) Math.atan2(-x.z, x.x) / (Mth.HALF_PI)), 4);
            poseStack.pushPose();
            // Turns the pose back about the block's vertical centre line by the same number of
            // quarters that the turned model applies to its quads.
            poseStack.translate(0.5F, 0.0F, 0.5F);
            poseStack.last().pose().rotateY(-quarters * Mth.HALF_PI);
            poseStack.last().normal().rotateY(-quarters * Mth.HALF_PI);
            poseStack.translate(-0.5F, 0.0F, -0.5F);
            // Passing false draws every face whatever its neighbours are. The fixed seed 42
            // matches the per-quad path below, so random variants agree between the two paths.
            minecraft.getBlockRenderer().getModelRenderer().tesselateBlock(level, turned(model, quarters),
                    state, pos, poseStack, consumer, false, RandomSource.create(), 42L,
                    OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            return;
        }
        RandomSource random = RandomSource.create();
        // Every side reseeds to 42, so a weighted model picks the same variant on every side and
        // in every frame.
        for (Direction side : SIDES) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, side, random)) {
                // Uses the quad's nominal facing, not its per-vertex normals, carried into world
                // space.
                Vector3f normal = world.transformDirection(new Vector3f(quad.getDirection().step()))
                        .normalize();
                float shade = quad.isShade() ? diffuse(normal) : 1.0F;
                // Light comes from the neighbour nearest the world normal. If that neighbour is a
                // solid full block, the light is read at the block's own position instead.
                BlockPos lit = pos.relative(Direction.getNearest(normal.x, normal.y, normal.z));
                int light = LevelRenderer.getLightColor(level,
                        level.getBlockState(lit).isSolidRender(level, lit) ? pos : lit);
                // The same shade goes to all three color channels, and alpha stays at 1.
                consumer.putBulkData(poseStack.last(), quad, shade, shade, shade, 1.0F, light,
                        OverlayTexture.NO_OVERLAY);
            }
        }
    }

    /// Every side, then the unsided quads.
    private static final Direction[] SIDES = {Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST, null};

    /// Vanilla's directional face shading, blended for an arbitrary normal: full on top, half
    /// below, 0.8 along Z and 0.6 along X.
    private static float diffuse(Vector3f normal) {
        // The Y term y²(3+y)/4 gives 1 at y = 1 and 0.5 at y = -1. Squared components weight the
        // blend, so a normal along a single axis gets exactly that axis's value. For (0.6, 0.8, 0)
        // the sum is 0.36·0.6 + 0.64·3.8/4 = 0.216 + 0.608 = 0.824.
        float up = normal.y * normal.y * (3.0F + normal.y) / 4.0F;
        // Every weight is at most 1, so a unit normal cannot exceed 1; the cap only catches
        // normals that are slightly too long after rounding.
        return Math.min(1.0F, normal.x * normal.x * 0.6F + up + normal.z * normal.z * 0.8F);
    }

    /**
     * A zero turn returns the model unchanged; any other turn returns the copy for that model and
     * count, built once and then reused.
     */
    private static BakedModel turned(BakedModel model, int quarters) {
        if (quarters == 0) {
            return model;
        }
        // Holds one slot per quarter count, each filled the first time it is asked for.
        BakedModel[] turns = TURNED.computeIfAbsent(model, key -> new BakedModel[4]);
        if (turns[quarters] == null) {
            turns[quarters] = new Turned(model, quarters);
        }
        return turns[quarters];
    }

    /// A model turned about Y by quarter turns: each side's quads come from the model's side that
    /// turns into it, with their positions, normals and facing rotated to match.
    private static final class Turned implements BakedModel {
        private final WeakReference<BakedModel> model;
        private final int quarters;
        /**
         * Each side's list is built on its first request for a state, and the random passed then
         * decides what every later request with that state gets.
         */
        private final Map<Direction, List<BakedQuad>> sides = new EnumMap<>(Direction.class);
        private List<BakedQuad> unsided;
        private BlockState cached;

        private Turned(BakedModel model, int quarters) {
            this.model = new WeakReference<>(model);
            this.quarters = quarters;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            if (state != cached) {
                sides.clear();
                unsided = null;
                cached = state;
            }
            if (side == null) {
                if (unsided == null) {
                    unsided = turn(model.get().getQuads(state, null, random));
                }
                return unsided;
            }
            // A turned side draws the quads the source model had on the side that turns into it.
            return sides.computeIfAbsent(side, key -> turn(model.get().getQuads(state, turnBack(key), random)));
        }

        /**
         * Steps a horizontal side clockwise once per quarter and leaves up and down alone; with
         * quarters = 1, NORTH maps to EAST.
         */
        private Direction turnBack(Direction side) {
            Direction back = side;
            for (int i = 0; i < quarters; i++) {
                back = back.getAxis().isHorizontal() ? back.getClockWise() : back;
            }
            return back;
        }

        private List<BakedQuad> turn(List<BakedQuad> quads) {
            List<BakedQuad> turned = new ArrayList<>(quads.size());
            // For whole quarters these are 0 or ±1 up to float error, and the position rounding
            // below removes that error.
            float cos = Mth.cos(quarters * Mth.HALF_PI);
            float sin = Mth.sin(quarters * Mth.HALF_PI);
            for (BakedQuad quad : quads) {
                // Works on a copy, so the source model's quads are never changed.
                int[] data = quad.getVertices().clone();
                for (int vertex = 0; vertex < data.length / STRIDE; vertex++) {
                    int at = vertex * STRIDE;
                    // Positions are centred on the block so the turn happens about its vertical
                    // middle, then they are shifted back by 0.5.
                    float x = Float.intBitsToFloat(data[at]) - 0.5F;
                    float z = Float.intBitsToFloat(data[at + 2]) - 0.5F;
                    // Rounding to five decimals snaps a value such as 0.99999994 back to 1, so
                    // turned faces stay flush with the block edges.
                    data[at] = Float.floatToRawIntBits(
                            Math.round((cos * x + sin * z) * 100000.0F) / 100000.0F + 0.5F);
                    data[at + 2] = Float.floatToRawIntBits(
                            Math.round((-sin * x + cos * z) * 100000.0F) / 100000.0F + 0.5F);
                    // X and Z normal bytes are rotated as signed values and rounded back to whole
                    // numbers, while the mask keeps the Y byte and the top byte.
                    int normal = data[at + NORMAL];
                    float nx = (byte) normal;
                    float nz = (byte) (normal >> 16);
                    int tx = Math.round(cos * nx + sin * nz);
                    int tz = Math.round(-sin * nx + cos * nz);
                    data[at + NORMAL] = (normal & ~0x00FF00FF) | (tx & 0xFF) | ((tz & 0xFF) << 16);
                }
                // The facing turns by the same formula as the vertices, so each turned quad's side
                // matches where its geometry now lies.
                Vector3f facing = new Vector3f(quad.getDirection().step());
                Direction side = Direction.getNearest(cos * facing.x + sin * facing.z, facing.y,
                        -sin * facing.x + cos * facing.z);
                turned.add(new BakedQuad(data, quad.getTintIndex(), side, quad.getSprite(),
                        quad.isShade()));
            }
            return turned;
        }

        @Override
        public boolean useAmbientOcclusion() {
            return model.get().useAmbientOcclusion();
        }

        @Override
        public boolean isGui3d() {
            return model.get().isGui3d();
        }

        @Override
        public boolean usesBlockLight() {
            return model.get().usesBlockLight();
        }

        /**
         * The copy is always drawn from its quads.
         */
        @Override
        public boolean isCustomRenderer() {
            return false;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return model.get().getParticleIcon();
        }

        @Override
        public ItemTransforms getTransforms() {
            return model.get().getTransforms();
        }

        @Override
        public ItemOverrides getOverrides() {
            return model.get().getOverrides();
        }
    }
}

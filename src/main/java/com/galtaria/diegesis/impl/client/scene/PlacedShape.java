/*
 * Measures an item stack's model into an origin-centred box and a scale factor, and later draws
 * the stack in that frame. of picks one of three modes: block-as-block, a GUI-3D model at the NONE
 * context, or the FIXED display transform. It gathers quad corners through quads and builds the
 * box with blockBox or itemBox. For a flat FIXED item, it also searches flatFit for a turned
 * picking rectangle. Results are cached per BakedModel in two static maps until clearCache, and
 * the first stack to reach a model fixes that entry's light and flame values.
 */
package com.galtaria.diegesis.impl.client.scene;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.impl.client.render.SceneRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The measured geometry of one {@link ItemStack}: {@code half} gives its box and
 * {@code hitHalf}/{@code hitTurn} the rectangle used for picking.
 *
 * <p>A shape is drawn one of three ways, all origin-centred, and cached per model:</p>
 * <ul>
 *   <li>block-as-block — the block's own model, drawn through the block renderer;</li>
 *   <li>{@link #MODELLED} — a GUI-3D item measured and drawn at {@link ItemDisplayContext#NONE};</li>
 *   <li>the item model at {@link ItemDisplayContext#FIXED}, where a flat item gets a fitted
 *       pick rectangle.</li>
 * </ul>
 */
public final class PlacedShape {
    // Ints per vertex in a baked quad's packed vertex data.
    private static final int VERTEX_STRIDE = 8;

    /** Floor on the half-extent, so a flat item is still air to point at. */
    private static final float THINNEST = 0.012f;

    /** Size factor for a shape whose extents are close to a cube. */
    private static final float SOLID_SIZE = 0.8f;

    /** One measured shape per {@link BakedModel}. */
    private static final Map<BakedModel, PlacedShape> CACHE = new ConcurrentHashMap<>();

    /** One measured shape per inherently 3-D {@link BakedModel}, for {@link ItemDisplayContext#NONE}. */
    private static final Map<BakedModel, PlacedShape> MODELLED = new ConcurrentHashMap<>();

    // The model this shape was measured from.
    private final BakedModel model;
    /**
     * Non-null only for block-as-block shapes. It selects the block renderer in draw and makes
     * isFlat false.
     */
    private final BlockState block;
    private final boolean translucent;
    /**
     * Centre of the measured box. It is in corner-origin units for a block and in
     * display-transformed units for an item; draw subtracts it before rendering.
     */
    private final Vector3f center;
    private final Vector3f half;
    private final float unit;
    private final int light;
    private final boolean flame;
    /**
     * Copies the model's custom-renderer flag, which castsShadow reads.
     */
    private final boolean custom;
    /**
     * The display context that draw passes to the item renderer. Block-as-block drawing does not
     * use it.
     */
    private final ItemDisplayContext context;
    private final Vector3f hitHalf;
    private final Quaternionf hitTurn;

    private PlacedShape(
            BakedModel model, BlockState block, Box3 box, int light, boolean flame, ItemDisplayContext context) {
        this(model, block, box, null, light, flame, context);
    }

    private PlacedShape(
            BakedModel model,
            BlockState block,
            Box3 box,
            Fit fit,
            int light,
            boolean flame,
            ItemDisplayContext context) {
        this.context = context;
        this.model = model;
        this.block = block;
        // A translucent block is drawn on the translucent sheet.
        translucent = block != null
                && ItemBlockRenderTypes.getChunkRenderType(block) == RenderType.translucent();
        center = new Vector3f(box.min).add(box.max).mul(0.5f);
        // Each half-extent is floored at THINNEST, so a zero-thickness sprite still gets a full
        // depth of 0.024.
        half = new Vector3f(box.max).sub(box.min).mul(0.5f).max(new Vector3f(THINNEST));
        float longest = Math.max(half.x, Math.max(half.y, half.z));
        // A shape close to a cube is scaled down to SOLID_SIZE; others span the full unit.
        boolean solid = Math.min(half.x, Math.min(half.y, half.z)) > longest * 0.6f;
        // At modelScale(size), the longest full extent equals size, or 0.8·size for a near-cube.
        // Half (0.5, 0.5, 0.5) is solid and gives unit 0.8·0.5/0.5 = 0.8. Half (0.5, 0.5, 0.03)
        // fails the test, since 0.03 is not above 0.3, and gives unit 1.
        unit = (solid ? SOLID_SIZE : 1f) * 0.5f / longest;
        this.light = light;
        this.flame = flame;
        custom = model.isCustomRenderer();
        // A fitted flat item picks by its turned rectangle; everything else by its plain box.
        hitHalf = fit == null ? new Vector3f(half) : new Vector3f(fit.half).max(new Vector3f(THINNEST));
        hitTurn = fit == null ? new Quaternionf() : new Quaternionf(fit.turn);
    }

    /** The sprite, lain flat: the rotation onto the plane and the half-extents under it. */
    private record Fit(Quaternionf turn, Vector3f half) {}

    /** Drops the cached shapes. */
    static void clearCache() {
        // Shapes already handed out keep working. Later calls to of measure their models again.
        CACHE.clear();
        MODELLED.clear();
    }

    /** {@link #of(ItemStack, ClientLevel, boolean, boolean)} with the frame pose. */
    public static PlacedShape of(ItemStack stack, ClientLevel level, boolean blockModels) {
        return of(stack, level, blockModels, true);
    }

    /**
     * The shape of {@code stack}. {@code blockModels} lets a block item be drawn as its block;
     * without {@code framePose} a GUI-3D item that has no custom renderer is measured and drawn
     * at {@link ItemDisplayContext#NONE}. Everything else uses {@link ItemDisplayContext#FIXED}.
     */
    public static PlacedShape of(ItemStack stack, ClientLevel level, boolean blockModels, boolean framePose) {
        // A null entity and seed 0 choose the icon model, so the same stack and level give the
        // same model and therefore the same cache key.
        BakedModel icon = Minecraft.getInstance().getItemRenderer().getModel(stack, level, null, 0);
        BlockState state = stack.getItem() instanceof BlockItem item ? item.getBlock().defaultBlockState() : null;
        // Blocks with a LIT property are measured and drawn in their lit state, and the light
        // emission below is read from that state.
        if (state != null && state.hasProperty(BlockStateProperties.LIT)) {
            state = state.setValue(BlockStateProperties.LIT, true);
        }
        int light = state == null ? 0 : state.getLightEmission();
        boolean flame = state != null
                && (state.getBlock() instanceof TorchBlock || state.getBlock() instanceof AbstractCandleBlock);
        // Block-as-block shapes are keyed by the block model rather than the icon, and always
        // record FIXED as their context.
        if (blockModels && standsAsBlock(stack, icon, state)) {
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
            BlockState shown = state;
            return CACHE.computeIfAbsent(
                    model, key -> new PlacedShape(key, shown, blockBox(key, shown), light, flame, ItemDisplayContext.FIXED));
        }
        // A GUI-3D item drawn with the frame pose or with a custom renderer, and every flat item,
        // falls through to the FIXED case below.
        if (!framePose && icon.isGui3d() && !icon.isCustomRenderer()) {
            return MODELLED.computeIfAbsent(
                    icon,
                    key -> new PlacedShape(
                            key, null, itemBox(key, ItemDisplayContext.NONE), light, flame, ItemDisplayContext.NONE));
        }
        return CACHE.computeIfAbsent(icon, key -> {
            Box3 box = itemBox(key, ItemDisplayContext.FIXED);
            return new PlacedShape(
                    key, null, box, key.isGui3d() ? null : flatFit(key, ItemDisplayContext.FIXED, box), light, flame, ItemDisplayContext.FIXED);
        });
    }

    /**
     * Whether an item stack is drawn as the block it stores: a {@link BlockItem} that is not an
     * {@link ItemNameBlockItem}, whose icon is not GUI-3D, whose state renders as a
     * {@link RenderShape#MODEL} and has no double-block half.
     */
    private static boolean standsAsBlock(ItemStack stack, BakedModel icon, BlockState state) {
        return state != null
                && !icon.isGui3d()
                && !(stack.getItem() instanceof ItemNameBlockItem)
                && state.getRenderShape() == RenderShape.MODEL
                && !state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF);
    }

    /** The block model's box in its own corner-origin units, face culling ignored. */
    private static Box3 blockBox(BakedModel model, BlockState state) {
        Box3 box = new Box3();
        // edgesOnly is false, so every face counts. A model with no quads falls back to the unit
        // cube from 0 to 1.
        quads(model, state, false, box::add);
        return box.orElse(0f, 1f);
    }

    /** The {@code context} display transform of {@code model}, applied to its corner-origin units. */
    private static Matrix4f transformOf(BakedModel model, ItemDisplayContext context) {
        ItemTransform fixed = model.getTransforms().getTransform(context);
        // JOML applies the last call first. A point is shifted by −0.5 from corner-origin to
        // centre-origin, then scaled, rotated (degrees converted to radians) and translated. For
        // example, the corner (1, 1, 1) becomes (0.5, 0.5, 0.5) before scaling.
        return new Matrix4f()
                .translate(fixed.translation)
                .rotateXYZ(
                        (float) Math.toRadians(fixed.rotation.x()),
                        (float) Math.toRadians(fixed.rotation.y()),
                        (float) Math.toRadians(fixed.rotation.z()))
                .scale(fixed.scale)
                .translate(-0.5f, -0.5f, -0.5f);
    }

    /**
     * The tightest in-plane rotated rectangle around a flat item's edge quads, tried at every
     * whole degree between 1 and 89. Null when it does not beat the axis-aligned box by at least
     * ten percent of its area, or when nothing of it survives the clamp.
     */
    private static Fit flatFit(BakedModel model, ItemDisplayContext context, Box3 box) {
        Matrix4f transform = transformOf(model, context);
        List<Vector3f> points = new ArrayList<>();
        // A fixed seed makes the quad lists, and therefore the fit, the same on every call.
        RandomSource random = RandomSource.create(42L);
        for (Direction side : new Direction[]{
            null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
        }) {
            for (BakedQuad quad : model.getQuads(null, side, random)) {
                // Skip the large front and back faces; the edge quads outline the sprite.
                if (quad.getDirection().getAxis() == Direction.Axis.Z) continue;
                int[] vertices = quad.getVertices();
                // A position is the first three ints of each vertex's block of VERTEX_STRIDE ints.
                // The i + 2 bound keeps the reads inside the array.
                for (int i = 0; i + 2 < vertices.length; i += VERTEX_STRIDE) {
                    points.add(transform.transformPosition(new Vector3f(
                            Float.intBitsToFloat(vertices[i]),
                            Float.intBitsToFloat(vertices[i + 1]),
                            Float.intBitsToFloat(vertices[i + 2]))));
                }
            }
        }
        // Fewer than three points cannot outline a rectangle, and an empty box leaves nothing to
        // compare against.
        if (points.size() < 3 || box.isEmpty()) return null;
        Vector3f size = new Vector3f(box.max).sub(box.min);
        Vector3f center = new Vector3f(box.min).add(box.max).mul(0.5f);
        // The sheet's thinnest axis and the two in-plane axes beside it.
        int thin = size.x <= size.y && size.x <= size.z ? 0 : size.y <= size.z ? 1 : 2;
        int axisA = thin == 0 ? 1 : 0;
        int axisB = thin == 2 ? 1 : 2;
        // The product of the two half-sides, the same measure that most·mostV uses below. A 1×1
        // sheet gives 0.25.
        float squareArea = (size.get(axisA) * size.get(axisB)) / 4f;
        // The axis-aligned box is the candidate to beat.
        float bestArea = squareArea;
        float bestAngle = 0f;
        float bestU = size.get(axisA) / 2f;
        float bestV = size.get(axisB) / 2f;
        // For each whole degree, every point is projected onto the turned axes, keeping its
        // largest distance from the centre on each. The product of those distances is a quarter of
        // the candidate rectangle's area.
        for (int degrees = 1; degrees < 90; degrees++) {
            float angle = (float) Math.toRadians(degrees);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float most = 0f;
            float mostV = 0f;
            for (Vector3f point : points) {
                float du = point.get(axisA) - center.get(axisA);
                float dv = point.get(axisB) - center.get(axisB);
                most = Math.max(most, Math.abs(cos * du + sin * dv));
                mostV = Math.max(mostV, Math.abs(-sin * du + cos * dv));
            }
            // Strict less-than keeps the earliest angle when several give equal areas.
            if (most * mostV < bestArea) {
                bestArea = most * mostV;
                bestAngle = angle;
                bestU = most;
                bestV = mostV;
            }
        }
        // Demand a real drop in area: at least ten percent below the box.
        if (bestAngle == 0f || bestArea > squareArea * FIT_GAIN) return null;
        // Shrink the turned extents so its corners stay within the box's half-height along y
        // (with a small margin); the longer side is clamped first and the other through it.
        float cos = (float) Math.cos(bestAngle);
        float sin = (float) Math.sin(bestAngle);
        // Only the in-plane axis that is y gets a limit, 1.03 times its half-size; the other stays
        // unbounded. A sheet lying in the x–z plane is therefore never clamped.
        float roomA = axisA == 1 ? size.get(axisA) / 2f * FIT_OVER : Float.MAX_VALUE;
        float roomB = axisB == 1 ? size.get(axisB) / 2f * FIT_OVER : Float.MAX_VALUE;
        if (bestU >= bestV) {
            // Along the limited axis, the turned rectangle reaches cos·U + sin·V when that axis is
            // axisA, and sin·U + cos·V when it is axisB. Each bound solves one of these for the
            // side being clamped. The unbounded term stays near Float.MAX_VALUE and never wins the
            // min.
            bestU = Math.max(0f, Math.min(bestU, Math.min((roomA - sin * bestV) / cos, (roomB - cos * bestV) / sin)));
            bestV = Math.max(0f, Math.min(bestV, Math.min((roomA - cos * bestU) / sin, (roomB - sin * bestU) / cos)));
        } else {
            bestV = Math.max(0f, Math.min(bestV, Math.min((roomA - cos * bestU) / sin, (roomB - sin * bestU) / cos)));
            bestU = Math.max(0f, Math.min(bestU, Math.min((roomA - sin * bestV) / cos, (roomB - cos * bestV) / sin)));
        }
        // If the clamp squeezes either side to zero, no usable rectangle remains.
        if (bestU <= 0f || bestV <= 0f) return null;

        Vector3f half = new Vector3f();
        half.setComponent(axisA, bestU);
        half.setComponent(axisB, bestV);
        // The depth is the box's own.
        half.setComponent(thin, size.get(thin) / 2f);

        // Keep the basis right-handed so it is a proper rotation.
        Matrix3f sides = new Matrix3f();
        Vector3f first = new Vector3f();
        first.setComponent(axisA, (float) Math.cos(bestAngle));
        first.setComponent(axisB, (float) Math.sin(bestAngle));
        Vector3f second = new Vector3f();
        second.setComponent(axisA, (float) -Math.sin(bestAngle));
        second.setComponent(axisB, (float) Math.cos(bestAngle));
        Vector3f across = new Vector3f();
        across.setComponent(thin, 1f);
        sides.setColumn(axisA, first);
        sides.setColumn(axisB, second);
        sides.setColumn(thin, across);
        // Negating the thin column turns a reflection into a rotation without changing the
        // in-plane axes. The half-extents are symmetric, so the described box stays the same.
        if (sides.determinant() < 0f) sides.setColumn(thin, across.negate());
        return new Fit(new Quaternionf().setFromNormalized(sides), half);
    }

    private static final int FIT_STEP = 1;

    private static final float FIT_GAIN = 0.9f;
    private static final float FIT_OVER = 1.03f;

    /** The box of the model's corners under its {@code context} transform. */
    private static Box3 itemBox(BakedModel model, ItemDisplayContext context) {
        Matrix4f transform = transformOf(model, context);
        Box3 measured = new Box3();
        // A flat item is measured by its edge quads where it has any.
        quads(model, null, !model.isGui3d(), measured::add);
        Box3 local = measured.orElse(0f, 1f);
        Box3 box = new Box3();
        // Bits 0, 1 and 2 of corner choose min or max on x, y and z, which visits all eight
        // corners. For example, corner 5 is (max.x, min.y, max.z).
        for (int corner = 0; corner < 8; corner++) {
            Vector3f point = new Vector3f(
                    (corner & 1) == 0 ? local.min.x : local.max.x,
                    (corner & 2) == 0 ? local.min.y : local.max.y,
                    (corner & 4) == 0 ? local.min.z : local.max.z);
            // Transforming the corners and then re-boxing gives an axis-aligned box around the
            // turned box. A rotated display transform can therefore grow the result.
            box.add(transform.transformPosition(point));
        }
        return box;
    }

    /**
     * Hands {@code points} the min and max corners of the model's quads. With {@code edgesOnly}
     * the Z-facing quads are left out, unless nothing else is there.
     */
    private static void quads(BakedModel model, BlockState state, boolean edgesOnly, Consumer<Vector3f> points) {
        // Uses the same fixed seed as flatFit, so both see the same quads.
        RandomSource random = RandomSource.create(42L);
        Box3 edges = new Box3();
        Box3 all = new Box3();
        for (Direction side : new Direction[]{
            null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
        }) {
            for (BakedQuad quad : model.getQuads(state, side, random)) {
                int[] vertices = quad.getVertices();
                // Z-facing quads are the large front and back faces of a flat sprite.
                boolean big = quad.getDirection().getAxis() == Direction.Axis.Z;
                for (int i = 0; i + 2 < vertices.length; i += VERTEX_STRIDE) {
                    Vector3f point = new Vector3f(
                            Float.intBitsToFloat(vertices[i]),
                            Float.intBitsToFloat(vertices[i + 1]),
                            Float.intBitsToFloat(vertices[i + 2]));
                    all.add(point);
                    if (!big) edges.add(point);
                }
            }
        }
        // Falls back to all quads when edges were asked for but the model has only Z-facing quads.
        Box3 used = edgesOnly && !edges.isEmpty() ? edges : all;
        // Only the two corner points are passed on, so callers see the model's bounding box, not
        // its individual vertices.
        if (!used.isEmpty()) {
            points.accept(used.min);
            points.accept(used.max);
        }
    }

    /** The item's colliding half-extents and the rotation onto them, for a bespoke hit test. */
    public Vector3fc hitHalf() {
        return hitHalf;
    }

    public Quaternionfc hitTurn() {
        return hitTurn;
    }

    /**
     * Half-extents of the axis-aligned box around this shape turned by {@code rotation},
     * scaled by {@link #modelScale(float)} of {@code size}.
     */
    public Vector3f extents(Quaternionfc rotation, float size) {
        Matrix4f turn = new Matrix4f().rotation(new Quaternionf(rotation));
        float scale = modelScale(size);
        // Each output axis sums the absolute rotation entries times the half-extents, which is the
        // tight axis-aligned box of a turned box. For example, a 90° turn about y swaps the x and
        // z extents.
        return new Vector3f(
                        Math.abs(turn.m00()) * half.x + Math.abs(turn.m10()) * half.y + Math.abs(turn.m20()) * half.z,
                        Math.abs(turn.m01()) * half.x + Math.abs(turn.m11()) * half.y + Math.abs(turn.m21()) * half.z,
                        Math.abs(turn.m02()) * half.x + Math.abs(turn.m12()) * half.y + Math.abs(turn.m22()) * half.z)
                .mul(scale);
    }

    /** The stored block state's light emission, 0 for anything that is not a block item. */
    public int light() {
        return light;
    }

    public boolean hasFlame() {
        return flame;
    }

    /** A model with a custom renderer casts no shadow. */
    public boolean castsShadow() {
        return !custom;
    }

    /** The scale factor taking model units to the shape's displayed size. */
    public float modelScale(float size) {
        return size * unit;
    }

    /** Not a block, and its thinnest half-extent under a fifth of its longest. */
    public boolean isFlat() {
        float longest = Math.max(half.x, Math.max(half.y, half.z));
        // Half (0.5, 0.5, 0.03) is flat because 0.03 is under 0.2·0.5 = 0.1. The THINNEST floor of
        // 0.012 does not change this result.
        return block == null && Math.min(half.x, Math.min(half.y, half.z)) < longest * 0.2f;
    }

    /** Half-extents of the measured box. */
    public Vector3fc half() {
        return half;
    }

    /**
     * One draw, in the local frame the caller oriented. A block renders its model on the
     * translucent or cutout block sheet; everything else goes through the item renderer.
     */
    public void draw(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int packedLight, ClientLevel level, int seed) {
        Minecraft minecraft = Minecraft.getInstance();
        // The push and pop keep the centring translate out of the caller's pose stack.
        poseStack.pushPose();
        // Centre the measured box on the origin.
        poseStack.translate(-center.x, -center.y, -center.z);
        if (block != null) {
            VertexConsumer consumer =
                    buffers.getBuffer(translucent ? Sheets.translucentCullBlockSheet() : Sheets.cutoutBlockSheet());
            // The tint is resolved without a level or position; -1 means untinted.
            int color = minecraft.getBlockColors().getColor(block, null, null, 0);
            // Each channel is one byte of the packed RGB value. For example, 0xFF8000 gives red 1,
            // green 128/255 (about 0.5) and blue 0.
            float red = color == -1 ? 1f : (color >> 16 & 255) / 255f;
            float green = color == -1 ? 1f : (color >> 8 & 255) / 255f;
            float blue = color == -1 ? 1f : (color & 255) / 255f;
            minecraft.getBlockRenderer()
                    .getModelRenderer()
                    .renderModel(
                            poseStack.last(),
                            consumer,
                            block,
                            model,
                            red,
                            green,
                            blue,
                            packedLight,
                            OverlayTexture.NO_OVERLAY);
        } else {
            // Items render with this shape's display context and the caller's seed, into the
            // buffer that SceneRenderer.solidItems returns.
            minecraft.getItemRenderer()
                    .renderStatic(
                            stack,
                            context,
                            packedLight,
                            OverlayTexture.NO_OVERLAY,
                            poseStack,
                            SceneRenderer.solidItems(buffers),
                            level,
                            seed);
        }
        poseStack.popPose();
    }

    /** A running AABB over corners. */
    private static final class Box3 {
        /**
         * Both corners start inverted, so the first added point sets them and isEmpty holds until
         * then.
         */
        final Vector3f min = new Vector3f(Float.MAX_VALUE);
        final Vector3f max = new Vector3f(-Float.MAX_VALUE);

        void add(Vector3fc point) {
            min.min(point);
            max.max(point);
        }

        boolean isEmpty() {
            return min.x > max.x;
        }

        /** This box, or the given one when no quad contributed a corner. */
        Box3 orElse(float low, float high) {
            if (isEmpty()) {
                // Adds the corners (low, low, low) and (high, high, high). blockBox and itemBox
                // pass 0 and 1, giving a unit cube.
                add(new Vector3f(low));
                add(new Vector3f(high));
            }
            // Returns this same box, now filled, rather than a copy.
            return this;
        }
    }

}

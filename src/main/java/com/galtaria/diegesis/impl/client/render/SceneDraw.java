/*
 * Wraps vanilla client lookups for sprites, block and item models, and text so scene code can draw
 * with them. Sprite and model helpers read Minecraft's atlas and model managers on each call.
 * Block model drawing goes through parts, which fills one shared list using a fixed random seed,
 * so a model's variant choice is the same on every call. Item helpers resolve into one shared
 * render state, and text is laid out by the font straight into the scene buffers. Because the list
 * and the render state are static, results of parts and itemState are overwritten by the next call
 * that fills them.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.client.SceneBuffers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.SpecialModelWrapper;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/// Vanilla rendering helpers for drawing into a scene.
public final class SceneDraw {

    /**
     * One empty tint array reused by every model call instead of a new one each time.
     */
    private static final int[] NO_TINTS = new int[0];
    /**
     * Overwritten by both item and itemState; a state returned by itemState changes as soon as
     * either is called again.
     */
    private static final ItemStackRenderState ITEM = new ItemStackRenderState();
    /**
     * Shared random whose seed parts resets before every use.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /// Scratch list reused across calls. Only valid until the next call that
    /// collects into it.
    private static final List<BlockStateModelPart> PARTS = new ArrayList<>();

    private SceneDraw() {}

    /// A sprite of the blocks atlas.
    public static TextureAtlasSprite blockSprite(Identifier id) {
        return Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(id);
    }

    /// A sprite of either the blocks or the items atlas. When neither carries it, the
    /// blocks atlas's missing sprite is returned.
    public static TextureAtlasSprite sprite(Identifier id) {
        AtlasManager atlases = Minecraft.getInstance().getAtlasManager();
        TextureAtlas blocks = atlases.getAtlasOrThrow(AtlasIds.BLOCKS);
        TextureAtlasSprite sprite = blocks.getSprite(id);
        // Identity comparison with the atlas's own missing sprite tells a failed lookup apart from
        // a real one.
        if (sprite != blocks.missingSprite()) {
            return sprite;
        }
        TextureAtlas items = atlases.getAtlasOrThrow(AtlasIds.ITEMS);
        TextureAtlasSprite item = items.getSprite(id);
        // An id found in neither atlas returns the blocks atlas's missing sprite, still held in
        // sprite, not the items atlas's one.
        return item != items.missingSprite() ? item : sprite;
    }

    /// The render type a sprite draws with: the block sheets for the blocks atlas,
    /// entity types for any other atlas.
    public static RenderType sheet(TextureAtlasSprite sprite, boolean translucent) {
        Identifier atlas = sprite.atlasLocation();
        // Only the blocks atlas gets the block sheets; a sprite from any other atlas, such as the
        // items atlas, gets an entity type bound to that atlas's location.
        if (atlas.equals(TextureAtlas.LOCATION_BLOCKS)) {
            return translucent
                    ? DiegesisRenderTypes.translucentCullBlockSheet()
                    : DiegesisRenderTypes.cutoutBlockSheet();
        }
        return translucent
                ? DiegesisRenderTypes.entityTranslucentCull(atlas)
                : RenderTypes.entityCutout(atlas);
    }

    public static BlockStateModel blockModel(BlockState state) {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
    }

    /// The model vanilla uses for a missing block state model.
    public static BlockStateModel missingModel() {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet().missingModel();
    }

    /// Whether a model has translucent material.
    public static boolean isTranslucent(BlockStateModel model) {
        return model.hasMaterialFlag(1);
    }

    public static List<BlockStateModelPart> parts(BlockStateModel model) {
        // Cleared first because collectParts adds to the list, and earlier results would otherwise
        // be returned again.
        PARTS.clear();
        // A fixed seed, so the same parts are picked on every call.
        RANDOM.setSeed(42);
        model.collectParts(RANDOM, PARTS);
        return PARTS;
    }

    /// Each of a model's quads, the directional ones first, then the unculled ones.
    public static void forEachQuad(BlockStateModel model, Consumer<BakedQuad> action) {
        // Goes through parts, so the shared list is refilled here; the action must not call parts
        // or model while this loop runs, or the list is cleared mid-iteration and the for-each
        // loop throws.
        for (var part : parts(model)) {
            // All six sides in Direction.values order, then the null side for quads not tied to a
            // face.
            for (Direction side : Direction.values()) {
                part.getQuads(side).forEach(action);
            }
            part.getQuads(null).forEach(action);
        }
    }

    /// Draws a model's parts into a consumer, untinted.
    public static void model(PoseStack.Pose pose, VertexConsumer consumer, BlockStateModel model,
                             int light, int overlay) {
        // Draws the list that parts just filled, before any other call can refill it.
        BufferSubmits.putBlockModel(pose, consumer, parts(model), NO_TINTS, -1, light, overlay);
    }

    /// An item, through the same model resolution vanilla uses in-game. Empty stacks
    /// draw nothing.
    public static void item(ItemStack stack, ItemDisplayContext context, int light, int overlay,
                            PoseStack poseStack, SceneBuffers buffers, @Nullable Level level,
                            int seed) {
        // Returns before resolving, so the shared state keeps whatever it last held.
        if (stack.isEmpty()) {
            return;
        }
        Minecraft.getInstance().getItemModelResolver()
                .updateForTopItem(ITEM, stack, context, level, null, seed);
        // Resolution and submission run back to back, so ITEM holds this stack's state when it is
        // submitted.
        ITEM.submit(poseStack, buffers.submits(), light, overlay, 0);
    }

    /// The resolved item state, for a consumer that draws it itself. Valid until the
    /// next call.
    public static ItemStackRenderState itemState(ItemStack stack, ItemDisplayContext context,
                                                 @Nullable Level level, int seed) {
        // Unlike item, an empty stack is resolved here too, with no early return.
        Minecraft.getInstance().getItemModelResolver()
                .updateForTopItem(ITEM, stack, context, level, null, seed);
        return ITEM;
    }

    /// Whether an item draws as a 3D model rather than a flat sprite: it uses block
    /// light or has a special model.
    public static boolean isGui3d(ItemStack stack, ItemDisplayContext context,
                                  @Nullable Level level, int seed) {
        if (stack.isEmpty()) {
            return false;
        }
        // A fresh tracking state, so this check leaves the shared ITEM untouched and its model
        // identity can be read by isSpecial.
        var state = new TrackingItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(state, stack, context, level, null, seed);
        // A stack whose resolved model uses block light returns true without looking for special
        // models.
        return state.usesBlockLight() || isSpecial(state);
    }

    public static boolean isSpecial(TrackingItemStackRenderState state) {
        // Casts the model identity to a list; true as soon as any element is a special model
        // wrapper, false for an empty list.
        for (Object element : (List<?>) state.getModelIdentity()) {
            if (element instanceof SpecialModelWrapper) {
                return true;
            }
        }
        return false;
    }

    /// Text on a flat plane, drawn with vanilla's font, with no background.
    public static void text(SceneBuffers buffers, String text, float x, float y, int color,
                            Matrix4fc matrix, Font.DisplayMode mode, int light) {
        // Delegates with a background of 0.
        text(buffers, text, x, y, color, matrix, mode, 0, light);
    }

    /// Text on a flat plane, drawn with vanilla's font, lit by `light`.
    public static void text(SceneBuffers buffers, String text, float x, float y, int color,
                            Matrix4fc matrix, Font.DisplayMode mode, int background, int light) {
        Minecraft.getInstance().font
                .prepareText(text, x, y, color, false, background)
                .visit(Font.GlyphVisitor.forMultiBufferSource(buffers::getBuffer, matrix, mode, light));
    }
}

/*
 * Draws every interactive station near the camera each frame, including its parts, slot contents,
 * placed and held items, the revealed inventory, shadows, light pools, pour hints and particles.
 * render is the entry point; renderStations sets up per-frame state (timing, projector matrices,
 * shared buffers) and hands each station in range to renderStation, which walks the scene's nodes
 * and dispatches to the helpers below. Static fields such as ui, drawnPos, drawnLights,
 * drawnSurfaces, TO_STATION and NORMAL_TO_STATION carry the current station's state into
 * renderVisual and lit, so renderStation must set them before drawing any node. Outlines and
 * on-top or camera-facing counts are only queued while drawing. Outlines are flushed at the end of
 * renderStations; counts wait until renderCounts is called.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.client.DiegesisClient;
import com.galtaria.diegesis.api.client.NodePainter;
import com.galtaria.diegesis.api.scene.InterfaceOptions;
import com.galtaria.diegesis.api.scene.InventoryLayout;
import com.galtaria.diegesis.api.scene.LightDefinition;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.api.scene.PlaceSurface;
import com.galtaria.diegesis.api.scene.PlacingOptions;
import com.galtaria.diegesis.api.scene.PourOptions;
import com.galtaria.diegesis.api.scene.SlotBinding;
import com.galtaria.diegesis.api.scene.TankBinding;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.state.ItemPose;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.diegesis.impl.client.HiddenBlocks;
import com.galtaria.diegesis.impl.client.debug.DebugView;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.focus.FocusInput;
import com.galtaria.diegesis.impl.client.focus.Projector;
import com.galtaria.diegesis.impl.client.fx.LiquidRenderer;
import com.galtaria.diegesis.impl.client.fx.SceneParticles;
import com.galtaria.diegesis.impl.client.mesh.Mesh;
import com.galtaria.diegesis.impl.client.mesh.MeshLibrary;
import com.galtaria.diegesis.impl.client.scene.NodeInstance;
import com.galtaria.diegesis.impl.client.scene.PlacedItem;
import com.galtaria.diegesis.impl.client.scene.PlacedShape;
import com.galtaria.diegesis.impl.client.scene.SceneInstance;
import com.galtaria.diegesis.mixin.client.LevelRendererAccessor;
import com.galtaria.diegesis.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Draws interactive stations: their parts, placed and carried items, slot contents. */
public final class SceneRenderer {
    /**
     * Compared in squared form by isDrawn: 40 blocks gives a limit of 1600 on the squared
     * distance.
     */
    private static final double RENDER_RANGE = 40.0;
    /**
     * Translucent entity type on the block atlas, used for highlight squares, pour hints and every
     * shadow that ShadowBuffers redirects.
     */
    private static final RenderType OVERLAY = RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    /**
     * Target of translucent block-sheet geometry from the scene source, so that geometry lands in
     * the separate clear pass.
     */
    private static final RenderType CLEAR = DiegesisRenderTypes.clearBlockSheet();
    /**
     * Added to a placed item's x extent, so its standing count starts just beyond the item.
     */
    private static final float COUNT_GAP = 0.3F;
    /**
     * Receives translucent item geometry when solidItems redirects it.
     */
    private static final RenderType ITEMS = DiegesisRenderTypes.itemSheet();
    /**
     * The scene source built in the current frame. solidItems compares against it by identity, so
     * only that exact source is rerouted.
     */
    private static MultiBufferSource sceneSource;
    /**
     * Both buffer sets are created lazily on the first frame that has stations, then reused for
     * every later frame.
     */
    private static MultiBufferSource.BufferSource clearBuffers;
    private static MultiBufferSource.BufferSource sceneBuffers;
    private static final ResourceLocation HIGHLIGHT_SPRITE = ResourceLocation.fromNamespaceAndPath("diegesis",
            "block/white");
    /**
     * Shear terms used by projectShadow. A point one unit above the plane moves -0.22 in x and
     * +0.3 in z, which is opposite to the horizontal part of LIGHT_DIRECTION.
     */
    private static final float SHADOW_SHEAR_X = -0.22F;
    private static final float SHADOW_SHEAR_Z = 0.3F;
    /**
     * Unit vector used to shade shadows and the liquid in tanks. Its x and z match the shadow
     * shear with the opposite sign.
     */
    private static final Vector3fc LIGHT_DIRECTION = new Vector3f(0.22F, 1.0F, -0.3F).normalize();
    /**
     * Shared by missing models and missing meshes. Set.add returns false for an id already
     * present, so each id is warned about only once while the class is loaded.
     */
    private static final Set<ResourceLocation> WARNED_MODELS = new HashSet<>();
    /**
     * Built on first use by poolType.
     */
    private static RenderType pool;
    /**
     * Cleared at the start of every renderStations and after each flush, so counts queued in a
     * frame without a renderCounts call never pile up.
     */
    private static final List<Count> PENDING_COUNTS = new ArrayList<>();
    /**
     * Silhouette draws queued during the frame. Drawing is deferred because the outline effect can
     * only run once all scene buffers have ended.
     */
    private static final List<Consumer<MultiBufferSource>> PENDING_OUTLINES = new ArrayList<>();
    /**
     * Outlines that are depth-tested against the main target, so only their visible parts show.
     */
    private static final List<Consumer<MultiBufferSource>> PENDING_SEEN_OUTLINES = new ArrayList<>();
    /**
     * A single colour is applied to all of the frame's outlines in drawOutlines, so the last node
     * that queued an outline decides it.
     */
    private static int outlineColor = 0xFFFFFF;
    /**
     * The inventory board hangs this far below the layout's origin, so its top face sits at that
     * origin.
     */
    private static final float BOARD_THICKNESS = 1.0F;
    /**
     * Timestamp of the previous renderStations call, used to compute dt. It is updated even on
     * frames that stop early.
     */
    private static long lastFrame = Util.getNanos();
    /**
     * Options of the station being drawn. renderStation sets them, and count, highlight and shadow
     * drawing read them.
     */
    private static InterfaceOptions ui = InterfaceOptions.DEFAULT;
    /**
     * The camera and a copy of the incoming pose, kept for DebugView and for turning particles
     * toward the camera.
     */
    private static Camera debugCamera;
    private static PoseStack debugPose;
    /**
     * Inverse of the incoming world pose, passed to BlockLit.draw so block-lit faces can be mapped
     * back to world space.
     */
    private static final Matrix4f TO_WORLD = new Matrix4f();
    /**
     * The block position of the station being drawn. The block-lit path in renderVisual needs it
     * to be non-null.
     */
    private static BlockPos drawnPos;
    /**
     * The current station's lights, or null when it has none. Null keeps renderVisual from
     * wrapping the buffer in SceneLitConsumer.
     */
    private static List<float[]> drawnLights;
    /**
     * Placing surfaces that are not moving. lit and SceneLitConsumer use them to decide which
     * lights they hide.
     */
    private static List<PlaceSurface> drawnSurfaces = List.of();
    /**
     * Inverses of the station pose and its normal matrix, computed once per station so
     * SceneLitConsumer can bring vertices back into station space.
     */
    private static final Matrix4f TO_STATION = new Matrix4f();
    private static final Matrix3f NORMAL_TO_STATION = new Matrix3f();

    private SceneRenderer() {
    }

    /**
     * The finally block makes the hidden-block bookkeeping run every frame, even when drawing
     * returns early or throws.
     */
    public static void render(PoseStack poseStack, Matrix4f modelView, Matrix4f projection, Camera camera) {
        try {
            renderStations(poseStack, modelView, projection, camera);
        } finally {
            HiddenBlocks.frame();
            ClientStations.get().syncHiddenBlocks();
        }
    }

    private static void renderStations(PoseStack poseStack, Matrix4f modelView, Matrix4f projection, Camera camera) {
        // Counts from a previous frame are dropped before any new ones are queued.
        PENDING_COUNTS.clear();
        // The projector gets the model-view combined with the current pose, matching the space the
        // stations are drawn in.
        Projector.capture(projection, new Matrix4f(modelView).mul(poseStack.last().pose()), camera.getPosition());
        TO_WORLD.set(poseStack.last().pose()).invert();
        // The smooth pass starts before any station, because nodes call SmoothPass.defer while
        // they are being drawn.
        SmoothPass.begin(projection, modelView);
        long now = Util.getNanos();
        // Converts nanoseconds to seconds and caps the result at 0.1. After a two-second stall,
        // animations still advance only 0.1 s.
        float dt = Math.min((now - lastFrame) / 1_000_000_000F, 0.1F);
        lastFrame = now;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Input is polled from the renderer only while a station is focused interactively.
        if (FocusController.get().isInteractive()) {
            FocusInput.get().frameFromRenderer();
        }
        Vec3 cameraPos = camera.getPosition();
        debugCamera = camera;
        // The debug pose is a copy, so pushes and pops made while drawing stations do not change
        // what DebugView receives.
        debugPose = new PoseStack();
        debugPose.last().pose().set(poseStack.last().pose());
        debugPose.last().normal().set(poseStack.last().normal());
        // Iterates over a copy of the station list rather than the live collection.
        List<ClientStation> stations = new ArrayList<>(ClientStations.get().all());
        if (stations.isEmpty()) {
            return;
        }
        // Built once: a separate source for clear visuals, and dedicated buffers for the scene's main types.
        if (clearBuffers == null) {
            // The fallback buffer for the clear pass, 64 KiB, holding whatever types the clear
            // source is asked for.
            clearBuffers = MultiBufferSource.immediate(new ByteBufferBuilder(65536));
            SequencedMap<RenderType, ByteBufferBuilder> kept = new LinkedHashMap<>();
            // Each of these types gets its own 64 KiB buffer, so its vertices keep accumulating
            // across stations until endBatch. Other types share the fallback buffer, which is
            // flushed whenever a different non-listed type is requested.
            for (RenderType type : List.of(RenderType.cutout(), Sheets.cutoutBlockSheet(), OVERLAY,
                    ITEMS, SceneParticles.TYPE, Sheets.translucentCullBlockSheet())) {
                kept.put(type, new ByteBufferBuilder(65536));
            }
            sceneBuffers = MultiBufferSource.immediateWithBuffers(kept, new ByteBufferBuilder(65536));
        }
        RenderType translucent = Sheets.translucentCullBlockSheet();
        // Translucent block-sheet geometry is redirected into the separate clear pass.
        MultiBufferSource scene = type -> {
            if (type != translucent) {
                return sceneBuffers.getBuffer(type);
            }
            KeptTypes.keep(sceneBuffers, translucent);
            return clearBuffers.getBuffer(CLEAR);
        };
        // Published so that solidItems can recognise this exact source.
        sceneSource = scene;
        for (ClientStation station : stations) {
            // Every station advances its animation by dt, including stations that are out of range
            // and will not be drawn.
            station.frame(dt);
            if (!isDrawn(station, cameraPos)) {
                continue;  // too far away, or no scene yet
            }
            // Each station gets a fresh copy of the pose. A station that throws with pushes still
            // open then cannot shift the ones drawn after it.
            PoseStack own = new PoseStack();
            own.last().pose().set(poseStack.last().pose());
            own.last().normal().set(poseStack.last().normal());
            try {
                renderStation(station, own, cameraPos, scene, level);
            } catch (RuntimeException e) {
                // One broken station must not stop the rest.
                DiegesisMod.LOGGER.error("Drawing station {} at {} failed", station.type().id(), station.pos(), e);
            }
        }
        // Flush order: the shared batch first, then cutout geometry, overlays and shadows, and
        // items. The clear pass comes next, after the opaque geometry it blends over, and the
        // remaining types (particles, translucent sheet) come last.
        sceneBuffers.endLastBatch();
        sceneBuffers.endBatch(RenderType.cutout());
        sceneBuffers.endBatch(Sheets.cutoutBlockSheet());
        sceneBuffers.endBatch(OVERLAY);
        sceneBuffers.endBatch(ITEMS);
        clearBuffers.endBatch();
        sceneBuffers.endBatch();
        // The finally block empties both outline queues even if drawing them fails or drawOutlines
        // returns early, so queued draws never carry over to the next frame.
        if (!PENDING_OUTLINES.isEmpty() || !PENDING_SEEN_OUTLINES.isEmpty()) {
            try {
                drawOutlines(minecraft);
            } finally {
                PENDING_OUTLINES.clear();
                PENDING_SEEN_OUTLINES.clear();
            }
        }
    }

    /** Draws the counts queued this frame. */
    public static void renderCounts() {
        // Before the first frame with stations, no buffers exist, so queued counts are simply
        // discarded.
        if (sceneBuffers == null) {
            PENDING_COUNTS.clear();
            return;
        }
        flushCounts(sceneBuffers);
    }

    /** Draws this frame's queued outlines through the entity outline effect. */
    private static void drawOutlines(Minecraft minecraft) {
        LevelRenderer levelRenderer = minecraft.levelRenderer;
        PostChain effect = ((LevelRendererAccessor) levelRenderer).diegesis$entityEffect();
        // Without the outline effect, its render target, or outside panoramic mode, the queued
        // outlines are dropped; the caller clears them afterwards.
        if (effect == null || levelRenderer.entityTarget() == null || minecraft.gameRenderer.isPanoramicMode()) {
            return;
        }
        OutlineBufferSource outline = minecraft.renderBuffers().outlineBufferSource();
        // Splits the 0xRRGGBB outline colour into byte channels. For example, 0xFFAA00 gives 255,
        // 170 and 0.
        outline.setColor(outlineColor >> 16 & 0xFF, outlineColor >> 8 & 0xFF, outlineColor & 0xFF, 255);
        // Only types with an outline variant produce silhouette vertices.
        MultiBufferSource silhouettes = type -> {
            // Types with no outline variant get NoVertices, so their geometry is consumed without
            // leaving a silhouette.
            KeptTypes.keep(sceneBuffers, type);
            return type.outline().map(outline::getBuffer).orElse(NoVertices.INSTANCE);
        };
        for (Consumer<MultiBufferSource> draw : PENDING_OUTLINES) {
            draw.accept(silhouettes);
        }
        // Silhouettes are flushed to the outline target before the seen-only pass copies depth
        // into that target.
        outline.endOutlineBatch();
        sceneBuffers.endBatch();
        if (!PENDING_SEEN_OUTLINES.isEmpty()) {
            // Seen-only outlines are depth-tested against the main target, except under a shader pack.
            boolean tested = !ShaderShadows.packInUse();
            // The depth copy and the less-or-equal test let scene geometry in front hide the
            // seen-only silhouettes.
            if (tested) {
                levelRenderer.entityTarget().copyDepthFrom(minecraft.getMainRenderTarget());
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(515);  // GL_LEQUAL
            }
            for (Consumer<MultiBufferSource> draw : PENDING_SEEN_OUTLINES) {
                draw.accept(silhouettes);
            }
            outline.endOutlineBatch();
            sceneBuffers.endBatch();
        }
        // The effect composites the outline target; afterwards the main target is bound again for
        // the drawing that follows.
        effect.process(minecraft.getTimer().getGameTimeDeltaTicks());
        minecraft.getMainRenderTarget().bindWrite(false);
    }

    /**
     * The checks run in order and the first match decides. A node with a control is judged only by
     * its lock, even if it also has a slot or an output. Slots and outputs count only when they
     * are not empty.
     */
    private static boolean isUsable(NodeDefinition definition, ClientStation station) {
        if (definition.control().isPresent()) {
            return !FocusInput.isLockedControl(station, definition);
        }
        if (definition.grabbable().isPresent()) {
            return true;
        }
        if (definition.slot().isPresent()) {
            return !station.state().getItem(definition.slot().get().slot()).isEmpty();
        }
        if (definition.output().isPresent()) {
            return !station.state().getOutput(definition.output().get().output()).isEmpty();
        }
        // A plain visual counts only if it can be aimed at.
        return definition.collider().isPresent() && definition.visual().isPresent();
    }

    private static PoseStack snapshot(PoseStack poseStack) {
        PoseStack copy = new PoseStack();
        copy.last().pose().set(poseStack.last().pose());
        copy.last().normal().set(poseStack.last().normal());
        return copy;
    }

    /**
     * Requires a built scene and a squared distance within range. For example, a station 30 blocks
     * away on both x and z is at 1800, which is over 1600, so it is skipped.
     */
    public static boolean isDrawn(ClientStation station, Vec3 camera) {
        return station.scene() != null && station.center().distanceToSqr(camera) <= RENDER_RANGE * RENDER_RANGE;
    }

    private static void renderStation(ClientStation station, PoseStack poseStack, Vec3 camera,
            MultiBufferSource buffers, ClientLevel level) {
        // Set first, because renderVisual's block-lit path reads drawnPos while the nodes below
        // are drawn.
        drawnPos = station.pos();
        BlockPos pos = station.pos();
        // Light at the station's block, raised later per node by the scene's own lights.
        int light = lightAt(level, pos);
        poseStack.pushPose();
        // The block-to-world transform, shifted by the camera position so drawing stays
        // camera-relative, followed by the station's own transform.
        multiply(poseStack, new Matrix4f(station.blockToWorld(new Matrix4d()).translateLocal(-camera.x, -camera.y, -camera.z)));
        multiply(poseStack, station.stationToWorld(new Matrix4f()));
        SceneInstance scene = station.scene();
        // Replaced for every station, so all helpers below read this station's interface options.
        ui = scene.definition().ui();
        // Hover, outline, carry and inventory feedback appear only on the station the player is
        // focused on interactively.
        boolean local = FocusController.get().station() == station && FocusController.get().isInteractive();
        FocusInput input = FocusInput.get();
        FocusInput.Carried carried = local ? input.carried() : null;
        float workPlane = scene.definition().workPlane();
        // Lights from emitting nodes brighten the scene; surfaces that don't move can hide them.
        MultiBufferSource shadows = new ShadowBuffers(buffers);
        List<float[]> lights = lightsOf(scene);
        drawnLights = lights.isEmpty() ? null : lights;
        // Only surfaces with no move this frame are collected, with surfaceMove indexed in the
        // same order as placing.surfaces.
        List<PlaceSurface> still = new ArrayList<>();
        scene.definition().placing().ifPresent(placing -> {
            for (int i = 0; i < placing.surfaces().size(); i++) {
                if (scene.surfaceMove(i) == null) {
                    still.add(placing.surfaces().get(i));
                }
            }
        });
        drawnSurfaces = still;
        // Computed after both station transforms are applied, so they map the full pose back into
        // station space.
        TO_STATION.set(poseStack.last().pose()).invert();
        NORMAL_TO_STATION.set(poseStack.last().normal()).invert();
        for (NodeInstance node : scene.nodes()) {
            if (!node.isVisible()) {
                continue;
            }
            NodeDefinition definition = node.definition();
            // Each node's light is computed from its own translation, so parts near an emitting
            // node get brighter.
            int nodeLight = lit(light, node.matrix().getTranslation(new Vector3f()), lights);
            // Placed items skip the regular node path entirely, including the base, slot and
            // shadow handling below.
            if (node.placed() != null) {
                if (!scene.isPlacingVisible()) {
                    continue;
                }
                renderPlaced(node, local && ui.hoverOutline() && input.isHandFree(), poseStack, buffers, shadows,
                        nodeLight, level);
                continue;
            }
            // A control's base stays at the node's rest position.
            definition.control().flatMap(control -> control.base()).ifPresent(base -> {
                poseStack.pushPose();
                multiply(poseStack, node.restMatrix());
                renderVisual(base, node.tint(), poseStack, buffers, nodeLight, level);
                poseStack.popPose();
            });
            poseStack.pushPose();
            multiply(poseStack, node.matrix());
            // Outline the hovered part when it would answer a click, or when pouring or code asks for it.
            boolean pointedAt = local && ui.hoverOutline() && input.isHandFree()
                    && node.isHovered() && !node.isCarried() && !node.isOutlineByCode()
                    && isUsable(definition, station);
            if (pointedAt
                    || (local && ui.hoverOutline() && (input.pourTarget() == node || node.isOutlined()))) {
                outlineColor = ui.outlineColor();
                // A snapshot is needed because the queued lambdas run after this pose stack has
                // been popped and reused.
                PoseStack at = snapshot(poseStack);
                List<Consumer<MultiBufferSource>> pending =
                        node.isOutlineSeenOnly() ? PENDING_SEEN_OUTLINES : PENDING_OUTLINES;
                node.visual().ifPresent(visual -> pending.add(target ->
                        renderVisual(visual, -1, at, target, LightTexture.FULL_BRIGHT, level)));
                definition.slot().ifPresent(slot -> pending.add(target ->
                        renderSlotItem(station.state().getItem(slot.slot()), slot.display(),
                                slot.shownItemSize(), slot.slot().index(), station.age(), at, target,
                                LightTexture.FULL_BRIGHT, level)));
                definition.output().ifPresent(output -> pending.add(target ->
                        renderSlotItem(station.state().getOutput(output.output()), output.display(),
                                output.size(), 0, station.age(), at, target, LightTexture.FULL_BRIGHT,
                                level)));
            }
            // Parts drawn on top are handed to the smooth pass instead.
            boolean overAll = local && node.isOnTop()
                    && SmoothPass.defer(overEverything(node, level), poseStack, nodeLight);
            if (!overAll) {
                node.visual().ifPresent(visual -> renderVisual(visual, node.tint(), poseStack, buffers, nodeLight, level));
                if (node.shape() != null) {
                    renderShape(node, poseStack, buffers, nodeLight);
                }
            }
            // A painter that is not smooth paints directly. A smooth painter paints here only if
            // SmoothPass.defer declines it.
            if (node.painter() != null
                    && (!node.painter().smooth() || !SmoothPass.defer(node.painter(), poseStack, nodeLight))) {
                node.painter().paint(poseStack, buffers, nodeLight);
            }
            // Skipped when deferred, because overEverything already draws the tank.
            if (!overAll) {
                definition.tank().ifPresent(tank -> renderTank(node, tank, poseStack, buffers, nodeLight));
            }
            definition.slot().ifPresent(slot -> {
                // A slot is marked when it is hovered or is a target of the current spread.
                boolean marked = local && (node.isHovered()
                        || input.isSpreadTarget(new StationAction.Target.Station(slot.slot())));
                if (marked && slot.highlight()) {
                    renderHighlight(poseStack, buffers, slot.size() + 0.2f, node.isHovered() ? 1.0F : 0.66F);
                }
                ItemStack stack = station.state().getItem(slot.slot());
                // While spreading, the preview stack replaces the slot's real contents. A spread
                // preview that is empty leaves the real stack shown.
                ItemStack spread =
                        local ? input.spreadPreview(new StationAction.Target.Station(slot.slot())) : ItemStack.EMPTY;
                if (!spread.isEmpty()) {
                    stack = spread;
                }
                renderSlotItem(stack, slot.display(), slot.shownItemSize(), slot.slot().index(), station.age(),
                        poseStack, buffers, light, level);
                // ALWAYS shows the count; HOVER shows it only on the focused station while the
                // slot is hovered.
                boolean counted = slot.counts() == SlotBinding.Counts.ALWAYS
                        || (slot.counts() == SlotBinding.Counts.HOVER && local && node.isHovered());
                if (slot.display() != SlotBinding.ItemDisplay.HIDDEN && counted) {
                    renderCount(poseStack, buffers, stack, slot.size(), slot.countFacing());
                }
            });
            definition.output().ifPresent(output -> {
                ItemStack stack = station.state().getOutput(output.output());
                renderSlotItem(stack, output.display(), output.size(), 0, station.age(), poseStack, buffers,
                        local && node.isHovered() ? LightTexture.FULL_BRIGHT : light, level);
                // Outputs always show their count.
                renderCount(poseStack, buffers, stack, output.size(), output.countFacing());
            });
            poseStack.popPose();
            // A carried part casts a shadow onto the work plane.
            if (node.isCarried() && node.visual().isPresent()) {
                float lift = node.carryPosition().y() - workPlane;
                // The runnable is executed inside projectShadow's sheared push, so node.matrix is
                // applied on top of the flattening.
                projectShadow(poseStack, workPlane, lift, () -> {
                    multiply(poseStack, node.matrix());
                    renderVisual(node.visual().get(), -1, poseStack, shadows, light, level);
                });
            }
        }
        // The player's inventory, while revealed.
        if (local && scene.inventoryLayout() != null && input.inventoryReveal() > 0.0F) {
            renderInventory(scene, input, poseStack, buffers, light, level);
        }
        // The held item: a placement preview, or the item itself.
        if (carried != null && carried.inWorld() && carried.preview() != null) {
            renderPreview(carried, scene, scene.definition().placing().orElseThrow(),
                    poseStack, buffers, shadows, light, level);
        } else if (carried != null && carried.inWorld() && !station.isCarriedHidden()) {
            renderCarried(carried.stack(), carried.stationPos(), carried.lean(), carried.size(), poseStack, buffers, shadows, workPlane, light, level);
            // Count above the held item: what a spread has left, or the stack size.
            poseStack.pushPose();
            Vector3fc at = carried.stationPos();
            poseStack.translate(at.x(), at.y() + 0.4F, at.z());
            int left = input.spreadLeft();
            // A negative spreadLeft means no spread is in progress, so the stack's own count is
            // shown.
            if (left >= 0) {
                renderCount(poseStack, buffers, String.valueOf(left), carried.size() * 1.1F);
            } else {
                renderCount(poseStack, buffers, carried.stack(), carried.size() * 1.1F);
            }
            poseStack.popPose();
        }
        // Items other players hold.
        for (ClientStation.RemoteHolding holding : station.remoteHoldings()) {
            if (!holding.item().isEmpty()) {
                renderCarried(holding.item(), holding.position(), holding.rotation(), 4.5F, poseStack, buffers,
                        shadows, workPlane, light, level);
            }
        }
        // Cleared so that nothing drawn later for this station goes through SceneLitConsumer with
        // these lights.
        drawnLights = null;
        renderLightPools(scene, poseStack, buffers, workPlane);
        if (local) {
            renderPourHints(scene, input, poseStack, buffers);
        }
        // Particles and pour streams face the camera; its axes are brought into station space.
        if (!station.particles().isEmpty() || !station.pourStreams().isEmpty()) {
            if (debugCamera != null) {
                // The translation is zeroed so only rotation and scale remain. Inverting that
                // matrix maps the camera's world-space axes into station space, and "right" is the
                // camera's left vector negated.
                Matrix4f toStation = new Matrix4f(station.blockToWorld(new Matrix4d()).setTranslation(0, 0, 0))
                        .mul(station.stationToWorld(new Matrix4f()))
                        .invert();
                Vector3f right = toStation.transformDirection(new Vector3f(debugCamera.getLeftVector()).negate())
                        .normalize();
                Vector3f up = toStation.transformDirection(new Vector3f(debugCamera.getUpVector())).normalize();
                Vector3f view = toStation.transformDirection(new Vector3f(debugCamera.getLookVector())).normalize();
                if (scene.definition().pouring().stream()) {
                    float width = scene.definition().pouring().streamWidth();
                    // The on-top part of the streams goes through the smooth pass when it can.
                    boolean deferred = local && station.pourStreams().anyOverAll()
                            && SmoothPass.defer(new NodePainter() {
                                @Override
                                public void paint(PoseStack poseStack, MultiBufferSource buffers, int light) {
                                    station.pourStreams().render(poseStack, buffers, view, light, width, true);
                                }

                                @Override
                                public boolean smooth() {
                                    return true;
                                }
                            }, poseStack, light);
                    station.pourStreams().render(poseStack, buffers, view, light, width, false);
                    if (!deferred) {
                        station.pourStreams().render(poseStack, buffers, view, light, width, true);
                    }
                }
                station.particles().render(poseStack, buffers, right, up, view, light);
            }
        }
        // Receives the pose still inside the station transform, together with the untouched debug
        // copy and camera.
        if (DebugView.isOn()) {
            DebugView.render(station, poseStack, buffers, debugCamera, debugPose, camera);
        }
        poseStack.popPose();
    }

    /** A free-placed item with its optional outline, count and shadow. */
    private static void renderPlaced(NodeInstance node, boolean outline, PoseStack poseStack,
            MultiBufferSource buffers, MultiBufferSource shadows, int light, ClientLevel level) {
        PlacedItem item = node.placed();
        ItemStack stack = item.stack();
        PlacedShape shape = item.shape();
        ItemPose pose = item.pose();
        // The slot index seeds the shape's drawing, so the same slot always looks the same.
        int seed = item.slot().index();
        poseStack.pushPose();
        multiply(poseStack, node.matrix());
        if (outline && node.isHovered()) {
            outlineColor = ui.outlineColor();
            PoseStack at = snapshot(poseStack);
            // The silhouette is queued with the pose snapshot and drawn fully lit in drawOutlines.
            PENDING_OUTLINES.add(target -> shape.draw(stack, at, target, LightTexture.FULL_BRIGHT, level, seed));
        }
        shape.draw(stack, poseStack, buffers, light, level, seed);
        poseStack.popPose();
        // The count sits at the item's position, lowered by the pose's lift.
        SlotBinding.Counts counts = item.options().counts();
        // Shown only for a resolved pose and a stack of two or more, following the item's count
        // rule.
        if (pose != null && stack.getCount() > 1 && (counts == SlotBinding.Counts.ALWAYS
                || (counts == SlotBinding.Counts.HOVER && node.isHovered()))) {
            Vector3f at = node.matrix().getTranslation(new Vector3f());
            poseStack.pushPose();
            poseStack.translate(at.x(), at.y() - pose.lift(), at.z());
            // Just beyond the item's extent.
            float edge = shape.extents(pose.rotation(),
                    item.options().itemSize() * pose.scale()).x + COUNT_GAP;
            renderCount(poseStack, buffers, String.valueOf(stack.getCount()),
                    Math.max(1.5F, pose.scale() * item.options().itemSize()), true, edge);
            poseStack.popPose();
        }
        // The shadow falls on the pose's own y at full strength (height 0), and only when
        // pose.on() is negative.
        if (item.options().shadows() && shape.castsShadow() && pose != null && pose.on() < 0) {
            projectShadow(poseStack, pose.y(), 0.0F, () -> {
                multiply(poseStack, node.matrix());
                shape.draw(stack, poseStack, shadows, light, level, seed);
            });
        }
    }

    /** The held item drawn as a tinted ghost where it would be placed. */
    private static void renderPreview(FocusInput.Carried carried, SceneInstance scene,
            PlacingOptions options, PoseStack poseStack, MultiBufferSource buffers,
            MultiBufferSource shadows, int light, ClientLevel level) {
        ItemPose pose = carried.preview();
        ItemStack stack = carried.stack();
        PlacedShape shape =
                PlacedShape.of(stack, level, options.blockModels(), options.framePose());
        Vector3fc at = carried.stationPos();
        // On a moving surface the ghost is built in that surface's own space.
        Matrix4f move = scene.surfaceMoveOf(options, pose);
        if (move != null) {
            poseStack.pushPose();
            multiply(poseStack, move);
            // The carried position is moved into the surface's space with the inverse move. After
            // the move is multiplied onto the stack, the ghost still appears at the same spot.
            at = new Matrix4f(move).invert().transformPosition(new Vector3f(at));
        }
        // Translate to the spot, turn by the preview rotation, then scale by the model scale for
        // the pose scale times the item size.
        Matrix4f matrix = new Matrix4f().translation(at.x(), at.y(), at.z())
                .rotate(new Quaternionf(pose.rotation())).scale(shape.modelScale(pose.scale() * options.itemSize()));
        // Non-block-sheet types pass through unchanged. All four block-sheet types are drawn into
        // the translucent block sheet with the preview colour as the tint.
        MultiBufferSource ghost = type -> {
            // Block-sheet geometry is tinted into the translucent sheet.
            if (!isBlockSheet(type)) {
                return buffers.getBuffer(type);
            }
            if (type != Sheets.translucentCullBlockSheet()) {
                KeptTypes.keep(buffers, type);
            }
            return new TintedConsumer(buffers.getBuffer(Sheets.translucentCullBlockSheet()), options.previewColor());
        };
        poseStack.pushPose();
        multiply(poseStack, matrix);
        shape.draw(stack, poseStack, ghost, light, level, 0);
        poseStack.popPose();
        // Like placed items, the ghost casts its shadow onto its own y only when pose.on() is
        // negative.
        if (options.shadows() && shape.castsShadow() && pose.on() < 0) {
            projectShadow(poseStack, pose.y(), 0.0F, () -> {
                multiply(poseStack, matrix);
                shape.draw(stack, poseStack, shadows, light, level, 0);
            });
        }
        // Balances the push made when the surface has a move.
        if (move != null) {
            poseStack.popPose();
        }
    }

    private static boolean isBlockSheet(RenderType type) {
        return type == Sheets.cutoutBlockSheet() || type == Sheets.translucentCullBlockSheet()
                || type == Sheets.translucentItemSheet() || type == Sheets.solidBlockSheet();
    }

    /** Draws a visual: an item, a mesh, or a block model. */
    private static void renderVisual(Visual visual, int tint, PoseStack poseStack,
            MultiBufferSource buffers, int light, ClientLevel level) {
        Minecraft minecraft = Minecraft.getInstance();
        int packedLight = visual.emissive() ? LightTexture.FULL_BRIGHT : light;
        Vector3fc anchor = visual.anchor();
        // Checked before the push, so the early return leaves the stack balanced. A tint with
        // alpha 0 (for example 0x00FFFFFF) draws nothing, while -1 means no tint.
        if (tint >>> 24 == 0) {
            return;  // a fully transparent tint draws nothing
        }
        poseStack.pushPose();
        if (visual.item().isPresent()) {
            // Items are centred on the anchor at block scale; opaque tints keep the solid item buffer.
            poseStack.translate(8 - anchor.x(), 8 - anchor.y(), 8 - anchor.z());
            poseStack.scale(16, 16, 16);
            // Untinted and fully opaque tints use the solid item route. A partly transparent tint
            // uses the plain source, so its translucent geometry reaches the clear pass.
            MultiBufferSource drawn = tint == -1 ? solidItems(buffers)
                    : DiegesisClient.tinted(tint >>> 24 == 255 ? solidItems(buffers) : buffers, tint);
            minecraft.getItemRenderer().renderStatic(new ItemStack(visual.item().get()),
                    ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY, poseStack, drawn, level, 0);
            poseStack.popPose();
            return;
        }
        if (visual.mesh().isPresent()) {
            renderMesh(visual, tint, poseStack, buffers, packedLight);
            poseStack.popPose();
            return;
        }
        BlockState state = visual.block().orElse(null);
        // Counts as translucent if the visual says so, if the tint has any transparency, or
        // (below) if the block's chunk layer is translucent.
        boolean translucent = visual.translucent() || tint >>> 24 < 255;
        BakedModel model;
        if (state != null) {
            model = minecraft.getBlockRenderer().getBlockModel(state);
            translucent |= ItemBlockRenderTypes.getChunkRenderType(state) == RenderType.translucent();
        } else {
            ResourceLocation id = visual.model().orElseThrow();
            model = ClientPlatform.INSTANCE.getModel(id);
            // Warn once per model instead of drawing the missing model silently.
            if (model == minecraft.getModelManager().getMissingModel() && WARNED_MODELS.add(id)) {
                DiegesisMod.LOGGER.warn(
                        "Scene model {} is not loaded: put it under models/diegesis/ or register it with DiegesisClient.registerModel", id);
            }
        }
        // The anchor is in pixels, and the 0..1 block model is scaled up to 16 pixels. For
        // example, an anchor of (8, 0, 8) centres the model over the node.
        poseStack.translate(-anchor.x(), -anchor.y(), -anchor.z());
        poseStack.scale(16, 16, 16);
        // The block-lit path applies only to opaque visuals that ask for it, with a known station
        // position and level.
        boolean litPass = visual.litAsBlock() && !translucent && drawnPos != null && level != null;
        if (litPass) {
            // Lit like a block at the station's position, plus the scene's own lights when there are any.
            VertexConsumer lit = buffers.getBuffer(RenderType.cutout());
            if (drawnLights != null) {
                lit = new SceneLitConsumer(lit, TO_STATION, NORMAL_TO_STATION, drawnLights, drawnSurfaces);
            }
            // Visuals given as a model id have no state, so the world's block at the station
            // position is used for lighting.
            BlockState viewing = state != null ? state : level.getBlockState(drawnPos);
            BlockLit.draw(model, viewing, drawnPos, poseStack, tint != -1 ? new TintedConsumer(lit, tint) : lit,
                    TO_WORLD);
            poseStack.popPose();
            return;
        }
        VertexConsumer consumer = buffers.getBuffer(translucent ? Sheets.translucentCullBlockSheet() : Sheets.cutoutBlockSheet());
        if (tint != -1) {
            consumer = new TintedConsumer(consumer, tint);
        }
        // Glass is wrapped outside the tint, so it sees already tinted vertices.
        if (visual.glass() > 0.0F) {
            consumer = new GlassConsumer(consumer, visual.glass());
        }
        minecraft.getBlockRenderer().getModelRenderer().renderModel(poseStack.last(), consumer, state, model,
                1.0F, 1.0F, 1.0F, packedLight, OverlayTexture.NO_OVERLAY);
        // A second pass through BackFaceConsumer adds the reverse side.
        if (visual.doubleSided()) {
            minecraft.getBlockRenderer().getModelRenderer().renderModel(poseStack.last(),
                    new BackFaceConsumer(consumer), state, model, 1.0F, 1.0F, 1.0F, packedLight, OverlayTexture.NO_OVERLAY);
        }
        poseStack.popPose();
    }

    /** The tank's liquid and anything floating in it, in the node's frame. */
    private static void renderTank(NodeInstance node, TankBinding tank, PoseStack poseStack, MultiBufferSource buffers, int light) {
        Vector3fc slosh = node.liquid().slosh();
        // Up (tilted by the slosh) and light directions, brought into the node's frame.
        Matrix4f toNode = node.matrix().invert(new Matrix4f());
        Vector3f up = toNode.transformDirection(new Vector3f(slosh.x(), 1.0F, slosh.z()).normalize()).normalize();
        Vector3f sun = toNode.transformDirection(new Vector3f(LIGHT_DIRECTION)).normalize();
        LiquidRenderer.render(tank, node.liquid(), up, sun, poseStack, buffers, light);
        if (node.floating() != null) {
            // Floating contents are laid out within the tank's inner box and follow the same
            // liquid state.
            node.floating().render(tank.inner(), node.liquid(), poseStack, buffers, light);
        }
    }

    /** The node as the smooth pass draws it: visual, shape and tank. */
    private static NodePainter overEverything(NodeInstance node, ClientLevel level) {
        // The node is captured in an anonymous painter that replays the visual, shape and tank
        // draws at whatever pose and light the smooth pass supplies.
        return new NodePainter() {
            @Override
            public void paint(PoseStack poseStack, MultiBufferSource buffers, int light) {
                node.visual().ifPresent(visual ->
                        SceneRenderer.renderVisual(visual, node.tint(), poseStack, buffers, light, level));
                if (node.shape() != null) {
                    SceneRenderer.renderShape(node, poseStack, buffers, light);
                }
                node.definition().tank().ifPresent(tank -> SceneRenderer.renderTank(node, tank, poseStack, buffers, light));
            }

            @Override
            public boolean smooth() {
                return true;
            }
        };
    }

    /** The node's shape mesh, textured from the block atlas. */
    private static void renderShape(NodeInstance node, PoseStack poseStack, MultiBufferSource buffers, int light) {
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(node.shapeTexture());
        // Any transparency in the node tint moves the shape to the translucent block sheet.
        VertexConsumer consumer = buffers.getBuffer(node.tint() >>> 24 < 255
                ? Sheets.translucentCullBlockSheet() : Sheets.cutoutBlockSheet());
        if (node.tint() != -1) {
            consumer = new TintedConsumer(consumer, node.tint());
        }
        // A glowing shape ignores the given light and draws fully bright.
        node.shape().mesh().draw(poseStack.last(), consumer, sprite,
                node.shapeGlows() ? LightTexture.FULL_BRIGHT : light);
    }

    /** An OBJ mesh resolved through the mesh library. */
    private static void renderMesh(Visual visual, int tint, PoseStack poseStack,
            MultiBufferSource buffers, int light) {
        ResourceLocation id = visual.mesh().orElseThrow();
        Mesh mesh = MeshLibrary.INSTANCE.mesh(id);
        // A missing mesh draws nothing and is warned about once. renderVisual still pops the push
        // it made.
        if (mesh == null) {
            if (WARNED_MODELS.add(id)) {
                DiegesisMod.LOGGER.warn("Scene mesh {} is not loaded: put it at assets/{}/diegesis/meshes/{}.obj",
                        id, id.getNamespace(), id.getPath());
            }
            return;
        }
        Vector3fc anchor = visual.anchor();
        // The offset is applied inside renderVisual's push. Unlike block models, meshes are not
        // scaled by 16, so the anchor is in mesh units.
        poseStack.translate(-anchor.x(), -anchor.y(), -anchor.z());
        boolean translucent = visual.translucent() || tint >>> 24 < 255;
        VertexConsumer consumer = buffers.getBuffer(translucent
                ? Sheets.translucentCullBlockSheet() : Sheets.cutoutBlockSheet());
        if (tint != -1) {
            consumer = new TintedConsumer(consumer, tint);
        }
        if (visual.glass() > 0.0F) {
            consumer = new GlassConsumer(consumer, visual.glass());
        }
        // A mesh visual must have a texture, or orElseThrow fails.
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(visual.texture().orElseThrow());
        mesh.draw(poseStack.last(), consumer, sprite, light);
        if (visual.doubleSided()) {
            mesh.draw(poseStack.last(), new BackFaceConsumer(consumer), sprite, light);
        }
    }

    /** Squares over the mouths of the tanks that can take a pour. */
    private static void renderPourHints(SceneInstance scene, FocusInput input, PoseStack poseStack, MultiBufferSource buffers) {
        PourOptions options = scene.definition().pouring();
        List<NodeInstance> candidates = input.pourCandidates();
        if (!options.hints() || candidates.isEmpty()) {
            return;
        }
        // Candidates pulse slowly; the current target is drawn brighter.
        float breath = 0.75F + 0.25F * (float) Math.sin(Util.getMillis() / 1000.0 * 3.0);
        int alpha = options.hintColor() >>> 24;
        for (NodeInstance node : candidates) {
            TankBinding tank = node.definition().tank().get();
            // Only the x scale of the node is used to size the square.
            float scale = node.matrix().getScale(new Vector3f()).x;
            // Sized to the smaller side of the tank's inner footprint.
            float size = Math.min(tank.inner().to().x() - tank.inner().from().x(),
                    tank.inner().to().z() - tank.inner().from().z()) * scale;
            Vector3f mouth = node.matrix().transformPosition(tank.mouth());
            // The current target is 1.6 times the hint alpha. For example, 200 becomes 320 and is
            // capped to 255 below.
            float strength = node == input.pourTarget() ? 1.6F : breath;
            poseStack.pushPose();
            poseStack.translate(mouth.x, mouth.y, mouth.z);
            renderSquare(poseStack, buffers, size,
                    Math.min(255, Math.round(alpha * strength)) << 24 | options.hintColor() & 0xFFFFFF);
            poseStack.popPose();
        }
    }

    /** The open inventory: slots over their board, the pointed one lit. */
    private static void renderInventory(SceneInstance scene, FocusInput input, PoseStack poseStack,
            MultiBufferSource buffers, int light, ClientLevel level) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        InventoryLayout layout = scene.inventoryLayout();
        layout.surface().ifPresent(surface -> {
            poseStack.pushPose();
            multiply(poseStack, layout.matrix());
            float width = layout.boardWidth();
            float depth = layout.boardDepth();
            // The unit block model is centred on the layout origin and stretched to the board's
            // width and depth, with its top face at the origin.
            poseStack.translate(-width / 2, -BOARD_THICKNESS, -depth / 2);
            poseStack.scale(width, BOARD_THICKNESS, depth);
            minecraft.getBlockRenderer().getModelRenderer().renderModel(poseStack.last(),
                    buffers.getBuffer(Sheets.cutoutBlockSheet()), surface,
                    minecraft.getBlockRenderer().getBlockModel(surface), 1.0F, 1.0F, 1.0F, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        });
        // Each slot's square is 86% of the spacing. For example, a spacing of 10 gives 8.6.
        float well = layout.spacing() * 0.86F;
        float reveal = input.inventoryReveal();
        for (int slot = 0; slot < 36; slot++) {
            // Rows grow in one after another, the hotbar first, easing out.
            int row = slot < 9 ? 0 : 4 - slot / 9;
            // At a reveal of 0.5, rows 0-3 get 0.8, 0.6, 0.4 and 0.2. Row 3 is full only at a
            // reveal of 1.
            float grow = Mth.clamp(reveal * 1.6F - row * 0.2F, 0.0F, 1.0F);
            if (grow <= 0.0F) {
                continue;
            }
            // Ease-out: a raw 0.5 becomes 1 - 0.25 = 0.75.
            grow = 1.0F - (1.0F - grow) * (1.0F - grow);
            poseStack.pushPose();
            multiply(poseStack, scene.inventorySlot(slot));
            if (grow < 1.0F) {
                poseStack.scale(grow, grow, grow);
            }
            // The well square is skipped when the slot colour's alpha is zero.
            if (layout.slotColor() >>> 24 > 0) {
                renderSquare(poseStack, buffers, well, layout.slotColor());
            }
            if (slot == input.hoveredInventorySlot() || input.isSpreadTarget(new StationAction.Target.Inventory(slot))) {
                renderHighlight(poseStack, buffers, well, slot == input.hoveredInventorySlot() ? 1.0F : 0.66F);
            }
            ItemStack stack = minecraft.player.getInventory().getItem(slot);
            // The slot number doubles as the jitter and seed index; age 0 keeps inventory items
            // still.
            renderSlotItem(stack, SlotBinding.ItemDisplay.FLAT, layout.size(), slot, 0, poseStack, buffers, light, level);
            renderCount(poseStack, buffers, stack, layout.spacing());
            poseStack.popPose();
        }
    }

    /** Count of what's in a slot, laid flat near the slot corner. */
    private static void renderCount(PoseStack poseStack, MultiBufferSource buffers, ItemStack stack, float slotSize) {
        renderCount(poseStack, buffers, stack, slotSize, false);
    }

    private static void renderCount(PoseStack poseStack, MultiBufferSource buffers, ItemStack stack,
            float slotSize, boolean standing) {
        // Empty stacks and single items show no count.
        if (!stack.isEmpty() && stack.getCount() > 1) {
            renderCount(poseStack, buffers, String.valueOf(stack.getCount()), slotSize, standing);
        }
    }

    /** The slot's counting convention: flat near the corner, upright, or facing the camera. */
    private static void renderCount(PoseStack poseStack, MultiBufferSource buffers, ItemStack stack,
            float slotSize, SlotBinding.CountFacing facing) {
        if (!stack.isEmpty() && stack.getCount() > 1) {
            // UP lays the count flat, FRONT stands it upright, and CAMERA stands it and turns it
            // toward the camera.
            renderCount(poseStack, buffers, String.valueOf(stack.getCount()), slotSize,
                    facing != SlotBinding.CountFacing.UP, -1.0F, facing == SlotBinding.CountFacing.CAMERA);
        }
    }

    private static void renderCount(PoseStack poseStack, MultiBufferSource buffers, String text, float slotSize) {
        renderCount(poseStack, buffers, text, slotSize, false);
    }

    private static void renderCount(PoseStack poseStack, MultiBufferSource buffers, String text,
            float slotSize, boolean standing) {
        renderCount(poseStack, buffers, text, slotSize, standing, -1);
    }

    /**
     * {@code outside} places a standing count past the given edge; negative values use half the
     * slot size instead.
     */
    private static void renderCount(PoseStack poseStack, MultiBufferSource buffers, String text,
            float slotSize, boolean standing, float outside) {
        renderCount(poseStack, buffers, text, slotSize, standing, outside, false);
    }

    /** With {@code camera} set, the count faces the camera and is queued for {@link #flushCounts}. */
    private static void renderCount(PoseStack poseStack, MultiBufferSource buffers, String text,
            float slotSize, boolean standing, float outside, boolean camera) {
        // With counts turned off in the interface options, no count is drawn or queued.
        if (!ui.showCounts()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        Objects.requireNonNull(font);
        // Glyph scale follows the slot size.
        float scale = slotSize * 0.42F / 9.0F;
        poseStack.pushPose();
        Matrix4f flat;
        if (standing) {
            // A standing count moves left by half the slot or by the edge plus the text width. An
            // edge of 2 and text 12 wide at scale 0.1 gives 3.2.
            float end = outside < 0.0F ? slotSize / 2.0F : outside + font.width(text) * scale;
            poseStack.translate(-end, 0.12F, -0.35F);
            // Standing text is negated on every axis, which turns it to face the slot front with
            // the font's downward y going up.
            flat = new Matrix4f(-scale, 0, 0, 0, 0, -scale, 0, 0, 0, 0, -scale, 0, 0, 0, 0, 1);
        } else {
            poseStack.translate(-slotSize / 2, 0.12F, -slotSize / 2);
            // Flat text has the font's y mapped onto station z and its z onto height, so it lies
            // on the slot's surface.
            flat = new Matrix4f(-scale, 0, 0, 0, 0, 0, -scale, 0, 0, scale, 0, 0, 0, 0, 0, 1);
        }
        Matrix4f matrix = new Matrix4f(poseStack.last().pose()).mul(flat);
        if (camera) {
            // Pulled toward the eye by part of the slot's size, then turned to the camera.
            Matrix4f pose = poseStack.last().pose();
            Vector3f at = pose.getTranslation(new Vector3f());
            // The length of the pose's first column gives its uniform scale, so the camera-facing
            // text keeps the station's size.
            float unit = new Vector3f(pose.m00(), pose.m01(), pose.m02()).length();
            float distance = at.length();
            if (distance > 1.0e-4F) {
                // The pose translation is camera-relative, so shortening it pulls the text toward
                // the eye. At distance 5 with slot 2 and unit 1, it moves to 3.5.
                at.mul(Math.max(0.0F, distance - slotSize * 0.75F * unit) / distance);
            }
            // The matrix is rebuilt from the position and the camera rotation, with y negated so
            // the text is not upside down.
            matrix = new Matrix4f().translation(at).rotate(Minecraft.getInstance().gameRenderer
                    .getMainCamera().rotation()).scale(scale * unit, -scale * unit, scale * unit);
        }
        // The text is right-aligned so it ends half a unit past the origin; its top sits 7.5 units
        // above.
        float x = -font.width(text) + 0.5F;
        Objects.requireNonNull(font);
        float y = -9 + 1.5F;
        // A dark copy is offset by one font unit, and the white text is pushed 0.4 in z so it sits
        // in front of the shadow.
        Matrix4f shadow = new Matrix4f(matrix).translate(1.0F, 1.0F, 0.0F);
        Matrix4f front = new Matrix4f(matrix).translate(0.0F, 0.0F, 0.4F);
        poseStack.popPose();
        // Counts on top and camera-facing counts are queued and drawn later by flushCounts.
        if (ui.countsOnTop() || camera) {
            PENDING_COUNTS.add(new Count(text, x, y, shadow, front));
            return;
        }
        // Counts that are not on top draw now into the given buffers: a dark shadow, then white
        // text.
        font.drawInBatch(text, x, y, 0xFF3F3F3F, false, shadow,
                buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        font.drawInBatch(text, x, y, 0xFFFFFFFF, false, front,
                buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
    }

    /** Draws the queued counts see-through, all shadows first, then the text. */
    private static void flushCounts(MultiBufferSource.BufferSource buffers) {
        if (PENDING_COUNTS.isEmpty()) {
            return;
        }
        // Ending the batch first draws all earlier geometry before the see-through text.
        buffers.endBatch();
        Font font = Minecraft.getInstance().font;
        // All shadows go in before any text, so one count's shadow cannot cover another count's
        // text.
        for (Count count : PENDING_COUNTS) {
            font.drawInBatch(count.text(), count.x(), count.y(), 0xFF3F3F3F, false, count.shadow(),
                    buffers, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        }
        for (Count count : PENDING_COUNTS) {
            font.drawInBatch(count.text(), count.x(), count.y(), 0xFFFFFFFF, false, count.front(),
                    buffers, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        }
        PENDING_COUNTS.clear();
        buffers.endBatch();
    }

    private record Count(String text, float x, float y, Matrix4f shadow, Matrix4f front) {}

    /** An item in its slot, shown flat, upright, floating or not at all. */
    private static void renderSlotItem(ItemStack stack, SlotBinding.ItemDisplay display, float size,
                                       int index, float age, PoseStack poseStack, MultiBufferSource buffers,
                                       int light, ClientLevel level) {
        if (stack.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        boolean block = isBlockLike(stack, level);
        // A deterministic, slight rotation per slot so items look hand-set.
        float jitter = ((index * 7919) % 25 - 12) * 0.7F;
        poseStack.pushPose();
        switch (display) {
            case FLAT -> {
                if (block) {
                    // Blocks stay upright instead of being laid down.
                    poseStack.translate(0.0F, size * 0.25f, 0.0F);
                    poseStack.mulPose(Axis.YP.rotationDegrees(180.0F + jitter));
                } else {
                    poseStack.translate(0.0F, 0.07F, 0.0F);
                    poseStack.mulPose(Axis.YP.rotationDegrees(180.0F + jitter));
                    // Flat items are tipped down so their face points up.
                    poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
                }
            }
            case UPRIGHT -> {
                poseStack.translate(0.0F, block ? size * 0.25f : size * 0.5f, 0.0F);
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            }
            case FLOATING -> {
                // Bobbing above the slot, turning slowly.
                poseStack.translate(0.0F, size * 0.55f + (float) Math.sin(age * 2.2f) * 0.35f, 0.0F);
                poseStack.mulPose(Axis.YP.rotationDegrees(age * 40.0f));
            }
            case HIDDEN -> {
                // The HIDDEN case pops before returning, so the push above stays balanced.
                poseStack.popPose();
                return;
            }
            default -> {
            }
        }
        poseStack.scale(size, size, size);
        // The index is also the item renderer's seed, so the item looks the same each frame.
        minecraft.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                poseStack, solidItems(buffers), level, index);
        poseStack.popPose();
    }

    private static void renderCarried(ItemStack stack, Vector3fc at, Vector3fc lean, float size, PoseStack poseStack,
                                      MultiBufferSource buffers, MultiBufferSource shadows, float workPlane,
                                      int light, ClientLevel level) {
        boolean block = isBlockLike(stack, level);
        // Leaned by the carry; flat items are tilted back so their face shows.
        Runnable place = () -> {
            poseStack.translate(at.x(), at.y(), at.z());
            poseStack.mulPose(Axis.XP.rotationDegrees(lean.x()));
            poseStack.mulPose(Axis.ZP.rotationDegrees(lean.z()));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            if (!block) {
                // Flat items are tilted back 62 degrees.
                poseStack.mulPose(Axis.XP.rotationDegrees(-62.0F));
            }
            // The item is scaled to 1.08 times the given size, so a remote holding's 4.5 becomes
            // 4.86.
            float scale = size * 1.08F;
            poseStack.scale(scale, scale, scale);
        };
        poseStack.pushPose();
        place.run();
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, poseStack, solidItems(buffers), level, 0);
        poseStack.popPose();
        // Items with a custom renderer cast no shadow.
        ItemStack plain = new ItemStack(stack.getItem());
        if (!Minecraft.getInstance().getItemRenderer().getModel(plain, level, null, 0).isCustomRenderer()) {
            projectShadow(poseStack, workPlane, at.y() - workPlane, () -> {
                place.run();
                Minecraft.getInstance().getItemRenderer().renderStatic(plain, ItemDisplayContext.FIXED, light,
                        OverlayTexture.NO_OVERLAY, poseStack, shadows, level, 0);
            });
        }
    }

    /** Draws geometry again, sheared onto a plane, as a faint shadow fading with height. */
    private static void projectShadow(PoseStack poseStack, float planeY, float height, Runnable draw) {
        if (!ui.shadows()) {
            return;
        }
        // Opacity fades by 5% per unit of height. An opacity of 0.5 at height 4 gives 0.4, and at
        // height 20 it gives 0, which is skipped.
        float alpha = Math.max(0.0F, ui.shadowOpacity() * (1.0F - Math.max(height, 0.0F) * 0.05F));
        if (alpha < 0.02f) {
            return;
        }
        // A static field that ShadowBuffers reads, so it must be set right before draw runs.
        ShadowBuffers.alpha = alpha;
        // The light direction in the current normal frame, used to shade the shadow.
        poseStack.last().normal().transform(ShadowBuffers.light.set(LIGHT_DIRECTION)).normalize();
        poseStack.pushPose();
        // The pose is moved up to the plane, sheared, then moved back down. A point 2 above the
        // plane lands 0.06 above it, shifted by -0.44 in x and +0.6 in z.
        Matrix4f flatten = new Matrix4f().translate(0, planeY + 0.06F, 0);
        // The y factor of 0.0004 keeps a sliver of the original height, so the flattened geometry
        // does not collapse to a single plane.
        Matrix4f shear = new Matrix4f().m10(SHADOW_SHEAR_X).m11(0.0004F).m12(SHADOW_SHEAR_Z);
        flatten.mul(shear).translate(0, -planeY, 0);
        // Only the pose matrix is flattened; normals are left as they were for the shading.
        poseStack.last().pose().mul(flatten);
        draw.run();
        poseStack.popPose();
    }

    /** A highlight square, its alpha scaled by strength. */
    private static void renderHighlight(PoseStack poseStack, MultiBufferSource buffers, float size, float strength) {
        int color = ui.highlightColor();
        // For example, a highlight alpha of 128 at strength 0.66 becomes 84.
        int alpha = Math.round((color >>> 24) * strength);
        renderSquare(poseStack, buffers, size, alpha << 24 | color & 0xFFFFFF);
    }

    private static void renderSquare(PoseStack poseStack, MultiBufferSource buffers, float size, int argb) {
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(HIGHLIGHT_SPRITE);
        VertexConsumer consumer = buffers.getBuffer(OVERLAY);
        PoseStack.Pose pose = poseStack.last();
        float h = size / 2;
        // The square sits 0.04 above the current origin so it does not fight with the surface
        // below.
        float y = 0.04F;
        // The four corners go in order (-,-), (-,+), (+,+), (+,-) with matching sprite UVs,
        // forming one quad.
        vertex(consumer, pose, -h, y, -h, sprite.getU0(), sprite.getV0(), argb);
        vertex(consumer, pose, -h, y, h, sprite.getU0(), sprite.getV1(), argb);
        vertex(consumer, pose, h, y, h, sprite.getU1(), sprite.getV1(), argb);
        vertex(consumer, pose, h, y, -h, sprite.getU1(), sprite.getV0(), argb);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int argb) {
        Vector3f point = pose.pose().transformPosition(new Vector3f(x, y, z));
        // Every vertex gets an upward normal in the current frame and full brightness.
        Vector3f normal = pose.normal().transform(new Vector3f(0, 1, 0));
        consumer.addVertex(point.x, point.y, point.z, argb, u, v, OverlayTexture.NO_OVERLAY, LightTexture.FULL_BRIGHT,
                normal.x, normal.y, normal.z);
    }

    /** Within the scene source, translucent item geometry goes to the dedicated item buffer; any
     *  other source is returned unchanged. */
    public static MultiBufferSource solidItems(MultiBufferSource buffers) {
        // Any other source, including shadow and outline wrappers, is returned as it is.
        if (buffers != sceneSource) {
            return buffers;
        }
        return type -> {
            if (type != Sheets.translucentCullBlockSheet()) {
                return buffers.getBuffer(type);
            }
            KeptTypes.keep(sceneBuffers, type);
            return sceneBuffers.getBuffer(ITEMS);
        };
    }

    private static boolean isBlockLike(ItemStack stack, ClientLevel level) {
        // A model that is 3D in the GUI is treated as block-like: it stands upright rather than
        // lying flat.
        return Minecraft.getInstance().getItemRenderer().getModel(stack, level, null, 0).isGui3d();
    }

    /** Light pools under emitting nodes: on the work plane, or on each surface the light is over. */
    private static void renderLightPools(SceneInstance scene, PoseStack poseStack,
            MultiBufferSource buffers, float workPlane) {
        for (NodeInstance node : scene.nodes()) {
            // Only visible nodes with a light definition and a positive light level produce pools.
            if (node.lightLevel() <= 0 || !node.isVisible() || node.definition().light().isEmpty()) {
                continue;
            }
            LightDefinition light = node.definition().light().get();
            if (light.color() >>> 24 == 0) {
                continue;
            }
            Vector3f at = node.matrix().transformPosition(new Vector3f(light.offset()));
            PlacingOptions placing = scene.definition().placing().orElse(null);
            // Without placing options, a single pool falls on the work plane.
            if (placing == null) {
                renderPool(node, light, at, workPlane, null, poseStack, buffers);
                continue;
            }
            // Every surface whose clearance holds the light gets a pool, in that surface's own space.
            for (int i = 0; i < placing.surfaces().size(); i++) {
                PlaceSurface surface = placing.surfaces().get(i);
                Matrix4f move = scene.surfaceMove(i);
                // For moving surfaces, the light position is brought into the surface's own space.
                Vector3f local = move == null ? at
                        : new Matrix4f(move).invert().transformPosition(new Vector3f(at));
                // The light must lie within the surface's clearance band. With a height of 4 and a
                // clearance of 6, only y from 4 to 10 qualifies.
                if (local.y < surface.height() || local.y > surface.height() + surface.clearance()) {
                    continue;
                }
                if (move != null) {
                    poseStack.pushPose();
                    multiply(poseStack, move);
                }
                renderPool(node, light, local, surface.height(), surface, poseStack, buffers);
                // A surface with a wall gets a pool on the wall too.
                surface.wall().ifPresent(wall -> renderWallPool(node, light, local, wall, surface, poseStack, buffers));
                if (move != null) {
                    poseStack.popPose();
                }
            }
        }
    }

    /** The pool painted onto a surface's wall, fading with the light's distance from the wall. */
    private static void renderWallPool(
            NodeInstance node, LightDefinition light, Vector3f at, float wall,
            PlaceSurface surface, PoseStack poseStack, MultiBufferSource buffers
    ) {
        // The distance from the wall is measured in radii; the light must be in front of the wall
        // (z below it) to count.
        float distance = Math.max(0.0F, wall - at.z) / light.radius();
        if (distance >= 1.0F) {
            return;
        }
        // For example, at a distance of 0.5 the strength is level/15 * flicker / 2.5 * 0.5, which
        // is 0.2 at full level.
        float strength = node.lightLevel() / 15.0F * flicker(node, light)
                / (1.0F + 6.0F * distance * distance) * (1.0F - distance);
        float size = light.radius() * (0.45F + 0.75F * distance);
        float alpha = (light.color() >>> 24) / 255.0F * strength;
        if (alpha <= 0.01F) {
            return;
        }
        int rgb = light.color();
        // The fade is put into the RGB channels while alpha stays at 255. For example, red 200 at
        // alpha 0.5 becomes 100.
        int color = 0xFF000000 | Math.round((rgb >> 16 & 255) * alpha) << 16
                | Math.round((rgb >> 8 & 255) * alpha) << 8 | Math.round((rgb & 255) * alpha);
        // The quad is clipped to the surface's x range and its vertical clearance; the pool is
        // skipped if nothing is left.
        float x0 = Math.max(at.x - size, surface.from().x());
        float x1 = Math.min(at.x + size, surface.to().x());
        float y0 = Math.max(at.y - size, surface.height());
        float y1 = Math.min(at.y + size, surface.height() + surface.clearance());
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        // The UVs are recomputed from the clipped edges, so the part that remains shows the
        // matching part of the falloff texture.
        float u0 = (x0 - at.x + size) / (size * 2.0F), u1 = (x1 - at.x + size) / (size * 2.0F);
        float v0 = (y0 - at.y + size) / (size * 2.0F), v1 = (y1 - at.y + size) / (size * 2.0F);
        VertexConsumer consumer = buffers.getBuffer(poolType());
        PoseStack.Pose pose = poseStack.last();
        // The quad sits 0.05 in front of the wall.
        float z = wall - 0.05F;
        vertex(consumer, pose, x0, y0, z, u0, v0, color);
        vertex(consumer, pose, x0, y1, z, u0, v1, color);
        vertex(consumer, pose, x1, y1, z, u1, v1, color);
        vertex(consumer, pose, x1, y0, z, u1, v0, color);
    }

    /** One pool on a plane, clipped to the surface if there is one and fading with height. */
    private static void renderPool(NodeInstance node, LightDefinition light, Vector3f at,
                                   float plane, PlaceSurface surface, PoseStack poseStack,
                                   MultiBufferSource buffers) {
        // Height is measured in radii. A light at one radius or more above the plane casts no
        // pool.
        float height = Math.max(0.0F, at.y - plane) / light.radius();
        if (height >= 1.0F) {
            return;
        }
        // Weaker and wider the higher the light is above the plane.
        float strength = node.lightLevel() / 15.0F * flicker(node, light)
                / (1.0F + 6.0F * height * height) * (1.0F - height);
        // For example, with radius 8 the half-width is 3.6 on the plane and 6.6 at half a radius
        // up.
        float size = light.radius() * (0.45F + 0.75F * height);
        float alpha = (light.color() >>> 24) / 255.0F * strength;
        if (alpha <= 0.01F) {
            return;
        }
        int rgb = light.color();
        int color = 0xFF000000 | Math.round((rgb >> 16 & 255) * alpha) << 16
                | Math.round((rgb >> 8 & 255) * alpha) << 8 | Math.round((rgb & 255) * alpha);
        float x0 = at.x - size, x1 = at.x + size;
        float z0 = at.z - size, z1 = at.z + size;
        if (surface != null) {
            x0 = Math.max(x0, surface.from().x());
            x1 = Math.min(x1, surface.to().x());
            // A surface's from and to are treated as 2D, with their y standing for z.
            z0 = Math.max(z0, surface.from().y());
            z1 = Math.min(z1, surface.to().y());
            if (x0 >= x1 || z0 >= z1) {
                return;
            }
        }
        float u0 = (x0 - at.x + size) / (size * 2.0F), u1 = (x1 - at.x + size) / (size * 2.0F);
        float v0 = (z0 - at.z + size) / (size * 2.0F), v1 = (z1 - at.z + size) / (size * 2.0F);
        VertexConsumer consumer = buffers.getBuffer(poolType());
        PoseStack.Pose pose = poseStack.last();
        // The pool is placed 0.05 above the plane.
        float y = plane + 0.05F;
        vertex(consumer, pose, x0, y, z0, u0, v0, color);
        vertex(consumer, pose, x0, y, z1, u0, v1, color);
        vertex(consumer, pose, x1, y, z1, u1, v1, color);
        vertex(consumer, pose, x1, y, z0, u1, v0, color);
    }

    /** Uneven flicker from overlapping periods, phase fixed per node. */
    private static float flicker(NodeInstance node, LightDefinition light) {
        // A flicker of zero or less leaves the light steady.
        if (light.flicker() <= 0.0F) {
            return 1.0F;
        }
        double t = Util.getMillis() / 1000.0;
        // The phase comes from the low 16 bits of the id's hash, so each node flickers out of step
        // but stays consistent between frames.
        double phase = (node.id().hashCode() & 0xFFFF) / 65536.0 * Math.PI * 2;
        // The weights add up to 1, so wave stays within -1 to 1. A flicker of 0.4 gives a factor
        // between 0.6 and 1.0.
        double wave = 0.55 * Math.sin(t * 3.1 + phase) + 0.3 * Math.sin(t * 5.7 + phase * 2)
                + 0.15 * Math.sin(t * 9.3 + phase * 3);
        return 1.0F - light.flicker() * (float) (0.5 + 0.5 * wave);
    }

    private static RenderType poolType() {
        if (pool == null) {
            // One radial falloff texture, built once: white at the centre, black at the edge.
            int size = 64;
            NativeImage image = new NativeImage(size, size, false);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    // The distance from the texture centre is measured in radii. Cubing the linear
                    // falloff keeps the pool bright only near the middle: at half a radius, the
                    // value is 0.125 * 255, about 32.
                    float distance = (float) Math.hypot(x + 0.5 - size / 2.0, y + 0.5 - size / 2.0) / (size / 2.0F);
                    float falloff = Mth.clamp(1.0F - distance, 0.0F, 1.0F);
                    falloff *= falloff * falloff;
                    int value = Math.round(falloff * 255);
                    image.setPixelRGBA(x, y, 0xFF000000 | value << 16 | value << 8 | value);
                }
            }
            ResourceLocation texture = Minecraft.getInstance().getTextureManager()
                    .register("diegesis_light_pool", new DynamicTexture(image));
            pool = DiegesisRenderTypes.lightPool(texture);
        }
        return pool;
    }

    /** Visible emitting nodes as {x, y, z, strength, radius} in station space. */
    private static List<float[]> lightsOf(SceneInstance scene) {
        List<float[]> lights = new ArrayList<>();
        for (NodeInstance node : scene.nodes()) {
            if (node.lightLevel() <= 0 || !node.isVisible() || node.definition().light().isEmpty()) {
                continue;
            }
            LightDefinition light = node.definition().light().get();
            Vector3f at = node.matrix().transformPosition(new Vector3f(light.offset()));
            // Strength is the node's light level (0 to 15) times its flicker, and radius comes
            // from the definition.
            lights.add(new float[]{at.x, at.y, at.z,
                    node.lightLevel() * flicker(node, light), light.radius()});
        }
        return lights;
    }

    /** Packed light at a station-space position, its block part raised by scene lights not hidden from it. */
    private static int lit(int light, Vector3f at, List<float[]> lights) {
        if (lights.isEmpty()) {
            return light;
        }
        // The block part of packed light is in the low 16 bits, with values from 0 to 240.
        float block = light & 0xFFFF;
        for (float[] source : lights) {
            if (SceneLitConsumer.hidden(source, at, drawnSurfaces)) {
                continue;
            }
            // near goes from 1 at the source to 0 at the radius. near * (2 - near) eases it, so
            // level 15 at half radius gives 15 * 0.75 * 16 = 180.
            float near = Math.max(0.0F, 1.0F - at.distance(source[0], source[1], source[2]) / source[4]);
            block = Math.max(block, source[3] * near * (2.0F - near) * 16.0F);
        }
        // Scene lights can only raise block light, never lower it. The result is capped at 240 and
        // the sky part is kept.
        return Math.min(240, Math.round(block)) | light & 0xFFFF0000;
    }

    /** The brighter block and sky light of a position and the block above it. */
    private static int lightAt(ClientLevel level, BlockPos pos) {
        // Each channel takes the brighter of the block and the one above it. For example, block 0
        // with sky 15, below block 12 with sky 15, gives block 12 and sky 15.
        int inside = LevelRenderer.getLightColor(level, pos);
        int above = LevelRenderer.getLightColor(level, pos.above());
        int block = Math.max(LightTexture.block(inside), LightTexture.block(above));
        int sky = Math.max(LightTexture.sky(inside), LightTexture.sky(above));
        return LightTexture.pack(block, sky);
    }

    private static void multiply(PoseStack poseStack, Matrix4f matrix) {
        PoseStack.Pose last = poseStack.last();
        last.pose().mul(matrix);
        // Normals are multiplied by the normalised 3x3 part, so scaling a node does not stretch
        // its normals.
        last.normal().mul(matrix.normalize3x3(new Matrix3f()));
    }

    /** Discards every vertex. */
    private static final class NoVertices implements VertexConsumer {
        /**
         * A shared instance is enough because it holds no state; every setter returns itself so
         * chained calls keep working.
         */
        static final NoVertices INSTANCE = new NoVertices();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                int overlay, int light, float normalX, float normalY, float normalZ) {
        }
    }

    /** Sends all geometry to the overlay type as a translucent shadow, shaded from the fixed light direction. */
    private static final class ShadowBuffers implements MultiBufferSource {
        /**
         * Written by projectShadow before each shadow draw and read when a buffer is requested.
         */
        private static float alpha = 0.5F;
        /**
         * Overwritten by projectShadow with the light direction in the current normal frame.
         */
        private static final Vector3f light = new Vector3f(SceneRenderer.LIGHT_DIRECTION);

        private final MultiBufferSource buffers;

        ShadowBuffers(MultiBufferSource buffers) {
            this.buffers = buffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Every requested type is answered with the OVERLAY buffer.
            if (type != OVERLAY) {
                KeptTypes.keep(buffers, type);
            }
            // The shadow is drawn with a tint whose RGB is zero and whose top byte holds the
            // shadow alpha. For example, an alpha of 0.4 gives 102, so the tint is 0x66000000.
            int shade = Math.round(alpha * 255);
            return new LitFaces(new TintedConsumer(buffers.getBuffer(OVERLAY), shade << 24), light);
        }
    }
}

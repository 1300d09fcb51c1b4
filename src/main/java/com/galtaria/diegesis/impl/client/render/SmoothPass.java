/*
 * Defers painters while the focus screen is open, then draws them once over the finished frame
 * with smoothed edges. begin must run each frame before defer, since it empties the pending list
 * and stores the projection and view that measure, drawStraight and withMatrices all read. draw
 * first calls measure, which paints everything into throwaway buffers to find the covered screen
 * rectangle. drawPending then repaints into an offscreen target under a projection narrowed to
 * that rectangle, optionally blits it down, and composites it as one quad. Two static flags step
 * down on faults: failed switches to drawStraight, and broken makes defer refuse so painters draw
 * inline.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.client.NodePainter;
import com.galtaria.diegesis.impl.client.focus.FocusScreen;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector4f;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;

/**
 * Draws the deferred smooth painters over the finished scene frame, once per frame, while the focus
 * screen is open.
 * <p>
 * The shapes are rasterized into an offscreen buffer fitted to their on-screen bounding box, at 4x the
 * on-screen size when that stays under {@link #MAX_FINE_PIXELS} and at 2x otherwise. At 4x the buffer
 * is linearly blitted down to a 2x buffer before it is composited over the frame.
 */
public final class SmoothPass {
    /**
     * Pixels added on every side of the measured rectangle before it is clamped to the screen,
     * e.g. an NDC edge that lands at pixel 480 becomes 478.
     */
    private static final int PAD = 2;
    // The measured bounding box must fit this many pixels at 4x to rasterize there; larger keeps to 2x.
    private static final int MAX_FINE_PIXELS = 8_000_000;
    // Supersampling factor of the fine buffer.
    private static final int FINE = 4;

    /**
     * One deferred paint call; the pose and normal are copies taken in defer, so later pushes or
     * pops on the caller's PoseStack do not move them.
     */
    private record Pending(NodePainter painter, Matrix4f pose, Matrix3f normal, int light) {}

    /**
     * Filled by defer, emptied by begin and by the finally block in draw; each entry is painted up
     * to three times (measure, the fine buffer, or the straight draw).
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    // Scratch buffers for the measuring sweep, reused across painters and frames.
    private static final Map<RenderType, ByteBufferBuilder> MEASURING = new HashMap<>();
    /**
     * Set in begin and used as the projection by drawStraight and by the keep-only path, and as
     * the base that drawPending narrows.
     */
    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * Loaded into the model-view stack by withMatrices, so the painters always draw under the view
     * captured in begin.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * projection times view, used by Bounds to carry emitted positions to clip space.
     */
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    /**
     * Offscreen target at 2x or 4x with depth; kept between frames and resized by sized when the
     * rectangle changes.
     */
    private static TextureTarget fine;
    /**
     * Only present while scale is 4x; its presence is what selects the blit in drawPending.
     */
    private static TextureTarget half;
    // A fault in the smooth drawing trips this; smooth painters are then drawn straight over the frame.
    private static boolean failed;
    // A fault in the straight draw trips this; smooth painters are then no longer deferred and draw
    // with the scene.
    private static boolean broken;
    /**
     * Created lazily by buffers() with a 64 KiB start and shared by every draw in this class.
     */
    private static MultiBufferSource.BufferSource buffers;

    private SmoothPass() {}

    /** Start collecting this frame's smooth painters under these matrices. */
    static void begin(Matrix4f projection, Matrix4f view) {
        PENDING.clear();
        PROJECTION.set(projection);
        VIEW.set(view);
        // Writes the product into VIEW_PROJECTION and leaves the argument projection unchanged.
        projection.mul(view, VIEW_PROJECTION);
    }

    /** Deferred to {@link #draw} when the focus screen is open. False: paint inline, un-smoothed. */
    static boolean defer(NodePainter painter, PoseStack poseStack, int light) {
        // False tells the caller to paint now with the scene; this happens when broken is set or
        // another screen is showing.
        if (broken || !(Minecraft.getInstance().screen instanceof FocusScreen)) {
            return false;
        }
        PENDING.add(new Pending(painter, new Matrix4f(poseStack.last().pose()), new Matrix3f(poseStack.last().normal()), light));
        return true;
    }

    /** Composite the collected shapes over the frame, or straight into it after a fault. */
    public static void draw() {
        // With nothing deferred the frame is left untouched and no GL state is changed.
        if (PENDING.isEmpty()) return;
        // Pending must empty on any exit, or it accumulates across frames.
        try {
            if (!failed) {
                try {
                    drawPending();
                    return;
                } catch (RuntimeException e) {
                    failed = true;
                    DiegesisMod.LOGGER.error("Smooth drawing failed; smooth painters are drawn over the frame without smoothing from now on", e);
                    // drawPending may have left the fine or half framebuffer bound, so the main
                    // target is rebound before drawStraight paints in this same frame.
                    Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
                }
            }
            // Reached when failed was already set or was set just above, so a frame whose smooth
            // drawing throws is still drawn.
            drawStraight();
        } catch (RuntimeException e) {
            broken = true;
            DiegesisMod.LOGGER.error("Drawing over the frame failed; smooth painters are drawn with the scene from now on", e);
        } finally {
            PENDING.clear();
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        }
    }

    /** No scratch buffers: paint straight into the frame with the capture matrices. */
    private static void drawStraight() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        main.bindWrite(true);
        RenderSystem.clear(GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        try {
            // Depth is cleared before and after, so the shapes draw over the frame and leave no depth behind.
            withMatrices(PROJECTION, () -> {
                MultiBufferSource.BufferSource buffers = buffers();
                for (Pending pending : PENDING) {
                    // poseOf builds a fresh stack for each call, so a painter that pushes or
                    // mutates its pose cannot disturb the stored matrices.
                    pending.painter().paint(poseOf(pending), buffers, pending.light());
                }
                // Flushes every type emitted; the main target is already bound and its depth
                // cleared.
                buffers.endBatch();
            });
        } finally {
            RenderSystem.clear(GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        }
    }

    /** Destroy the GL buffers; they re-create on the next drawn frame. */
    public static void release() {
        // Nulling the fields makes sized allocate new targets the next time drawPending runs.
        if (fine != null) {
            fine.destroyBuffers();
            fine = null;
        }
        if (half != null) {
            half.destroyBuffers();
            half = null;
        }
    }

    private static void drawPending() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Insertion order is kept, so keep visits the render types in the order the painters first
        // asked for them.
        Set<RenderType> measured = new LinkedHashSet<>();
        int[] rect = measure(main.width, main.height, measured);
        if (rect == null) {
            // Nothing on screen; still run the kept types for whatever was emitted.
            if (!measured.isEmpty()) {
                // Runs under the full projection, since no narrowed rectangle exists.
                withMatrices(PROJECTION, () -> keep(measured));
            }
            return;
        }

        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        // Computed in long; e.g. a 500x400 rectangle gives 3.2M fine pixels, under the limit, so
        // 4x; a 1000x700 rectangle gives 11.2M, so 2x.
        int scale = (long) width * height * FINE * FINE <= MAX_FINE_PIXELS ? FINE : FINE / 2;
        // Only the fine target asks for depth, because only it is painted with the depth test on;
        // half receives a color blit.
        fine = sized(fine, width * scale, height * scale, true);
        // At 4x the fine buffer is averaged down into the half buffer; at 2x it is composited directly.
        if (scale == FINE) {
            // Half is exactly 2x the rectangle, so the blit halves each dimension of the 4x
            // buffer.
            half = sized(half, width * (FINE / 2), height * (FINE / 2), false);
        } else if (half != null) {
            half.destroyBuffers();
            half = null;
        }

        // The painters keep their view matrix; the projection is narrowed to the shapes' rectangle so
        // that rectangle fills the buffer.
        float left = 2.0f * rect[0] / main.width - 1.0f;
        // Pixel edges become NDC, e.g. rect[0]=480 on a 1920-wide frame gives 2*480/1920-1 = -0.5.
        float right = 2.0f * rect[2] / main.width - 1.0f;
        float bottom = 2.0f * rect[1] / main.height - 1.0f;
        float top = 2.0f * rect[3] / main.height - 1.0f;
        // Scaling then translating maps [left,right] to [-1,1]; e.g. left 0 and right 0.5 give
        // scale 4 and shift -0.25, so x=0.25 lands at 0, the buffer's centre.
        Matrix4f narrowed = new Matrix4f()
                .scale(2.0f / (right - left), 2.0f / (top - bottom), 1.0f)
                .translate(-(left + right) / 2.0f, -(bottom + top) / 2.0f, 0.0f)
                .mul(PROJECTION);

        // Clear to alpha 0 so the composite adds nothing outside the shapes.
        fine.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Clears color and depth of the fine target before it is bound for writing.
        fine.clear(Minecraft.ON_OSX);
        fine.bindWrite(true);
        // The main target's depth is neither read nor written here, so the smooth shapes are
        // depth-tested only against each other.
        withMatrices(narrowed, () -> {
            MultiBufferSource buffers = buffers();
            for (Pending pending : PENDING) {
                pending.painter().paint(poseOf(pending), buffers, pending.light());
            }
            // keep ends the batch, which is also what flushes the geometry painted just above,
            // because this loop never calls endBatch itself.
            keep(measured);
        });

        RenderTarget composited = fine;
        if (half != null) {
            // Linear-filtered blit down to the half buffer.
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, fine.frameBufferId);
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, half.frameBufferId);
            // Copies the whole fine extent onto the whole half extent; GL_LINEAR blends
            // neighbouring fine pixels as it shrinks.
            GlStateManager._glBlitFrameBuffer(0, 0, fine.width, fine.height, 0, 0, half.width, half.height, GL_COLOR_BUFFER_BIT, GL_LINEAR);
            composited = half;
        }
        // Restores the main target and its viewport before the quad is drawn over it.
        main.bindWrite(true);
        composite(composited, left, right, bottom, top);
    }

    /**
     * Runs draw with the model-view set to VIEW and the given projection, sorting by distance to
     * origin and with level lighting; the finally block restores the old projection and sorting,
     * pops the model-view, and sets item lighting rather than restoring whatever lighting was set
     * before.
     */
    private static void withMatrices(Matrix4f projection, Runnable draw) {
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.set(VIEW);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Lighting.setupLevel();
        RenderSystem.enableDepthTest();
        try {
            draw.run();
        } finally {
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            Lighting.setupFor3DItems();
        }
    }

    private static MultiBufferSource.BufferSource buffers() {
        if (buffers == null) {
            buffers = MultiBufferSource.immediate(new ByteBufferBuilder(64 * 1024));
        }
        return buffers;
    }

    /**
     * Each recorded type goes to KeptTypes.keep on the shared buffers, then the whole batch is
     * drawn.
     */
    private static void keep(Set<RenderType> measured) {
        MultiBufferSource.BufferSource buffers = buffers();
        for (RenderType type : measured) {
            KeptTypes.keep(buffers, type);
        }
        buffers.endBatch();
    }

    /**
     * Identity projection and model-view mean the quad's corners are given directly in NDC, so the
     * rectangle from drawPending covers exactly the pixels the buffer was rendered for.
     */
    private static void composite(RenderTarget source, float left, float right, float bottom, float top) {
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.disableDepthTest();
        // Depth testing and writing stay off so the composite neither is hidden by nor alters the
        // frame's depth.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // The composite treats the buffer as premultiplied alpha.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // UV 0 at the bottom edge matches GL's bottom-left texture origin, so the buffer lands
        // upright.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.setShaderTexture(0, source.getColorTextureId());
        try {
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            buffer.addVertex(left, bottom, 0.0f).setUv(0.0f, 0.0f);
            buffer.addVertex(right, bottom, 0.0f).setUv(1.0f, 0.0f);
            buffer.addVertex(right, top, 0.0f).setUv(1.0f, 1.0f);
            buffer.addVertex(left, top, 0.0f).setUv(0.0f, 1.0f);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            // The blend, depth and matrix state are put back to defaults even if building or
            // drawing the quad throws.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
        }
    }

    /**
     * Copies the stored matrices into the new stack's own top entry, leaving the Pending record
     * unchanged by whatever the painter does to it.
     */
    private static PoseStack poseOf(Pending pending) {
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().set(pending.pose());
        poseStack.last().normal().set(pending.normal());
        return poseStack;
    }

    /**
     * Returns the same target if the size already matches, resizes an existing one, or creates
     * one; the depth flag only matters on creation.
     */
    private static TextureTarget sized(TextureTarget target, int width, int height, boolean depth) {
        if (target != null && target.width == width && target.height == height) {
            return target;
        }
        if (target != null) {
            target.resize(width, height, Minecraft.ON_OSX);
        } else {
            target = new TextureTarget(width, height, depth, Minecraft.ON_OSX);
        }
        // Linear filtering is set every time the target is created or resized, so both the blit
        // source and the composite sample smoothly.
        target.setFilterMode(GL_LINEAR);
        return target;
    }

    /**
     * Paints the pending painters once into scratch buffers to find the screen rectangle their
     * geometry covers, padded by {@link #PAD} pixels and recording every render type used into
     * {@code measured}. Null when nothing lands on screen.
     */
    private static int[] measure(int width, int height, Set<RenderType> measured) {
        // One builder per render type for this sweep only, backed by byte buffers from MEASURING
        // that are kept and reused on later calls.
        Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        MultiBufferSource measuring = type -> {
            measured.add(type);
            return open.computeIfAbsent(type, t -> new BufferBuilder(MEASURING.computeIfAbsent(t, ignored -> new ByteBufferBuilder(256)), t.mode(), t.format()));
        };
        Bounds bounds = new Bounds();
        try {
            for (Pending pending : PENDING) {
                pending.painter().paint(poseOf(pending), measuring, pending.light());
            }
        } finally {
            for (BufferBuilder builder : open.values()) {
                try (MeshData mesh = builder.build()) {
                    // build gives null for a type that received no vertices, which then adds
                    // nothing to the bounds.
                    if (mesh != null) {
                        bounds.add(mesh);
                    }
                }
            }
        }
        if (bounds.empty()) {
            return null;
        }
        // NDC becomes pixels, e.g. minX -0.5 on width 1920 gives floor(480)-2 = 478, and maxX 0.5
        // gives ceil(1440)+2 = 1442, both clamped to [0,width].
        int minX = Math.max(0, (int) Math.floor((bounds.minX * 0.5f + 0.5f) * width) - PAD);
        int minY = Math.max(0, (int) Math.floor((bounds.minY * 0.5f + 0.5f) * height) - PAD);
        int maxX = Math.min(width, (int) Math.ceil((bounds.maxX * 0.5f + 0.5f) * width) + PAD);
        int maxY = Math.min(height, (int) Math.ceil((bounds.maxY * 0.5f + 0.5f) * height) + PAD);
        // A rectangle with no width or height is treated the same as nothing on screen.
        return maxX > minX && maxY > minY ? new int[]{minX, minY, maxX, maxY} : null;
    }

    /** The NDC bounding box of the smooth geometry, clamped to the screen. */
    private static final class Bounds {
        /**
         * Scratch vector reused for every vertex to avoid allocating per vertex.
         */
        private final Vector4f clip = new Vector4f();
        /**
         * The infinities make the first vertex set all four edges, and make empty() true while no
         * vertex has been added.
         */
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        boolean empty() {
            return minX > maxX || minY > maxY || maxX < -1.0f || minX > 1.0f || maxY < -1.0f || minY > 1.0f;
        }

        void add(MeshData mesh) {
            ByteBuffer vertices = mesh.vertexBuffer();
            int stride = mesh.drawState().format().getVertexSize();
            for (int i = 0, n = mesh.drawState().vertexCount(); i < n; i++) {
                // Every format the painters use leads with the position triple.
                int offset = vertices.position() + i * stride;
                // Absolute getFloat calls read x, y and z at each vertex's offset without moving
                // the buffer's position.
                add(vertices.getFloat(offset), vertices.getFloat(offset + 4), vertices.getFloat(offset + 8));
            }
        }

        private void add(float x, float y, float z) {
            // The emitted positions already carry each painter's pose, so only view and projection
            // are applied, matching what withMatrices sets up.
            VIEW_PROJECTION.transform(clip.set(x, y, z, 1.0f));
            // A vertex at or behind the eye cannot be projected; fall back to the full frame.
            if (!(clip.w > 1.0e-4f) || !Float.isFinite(clip.x) || !Float.isFinite(clip.y)) {
                minX = -1.0f;
                minY = -1.0f;
                maxX = 1.0f;
                maxY = 1.0f;
                return;
            }
            // Clamp to the screen so far off-screen vertices don't stretch the box past it.
            float x2 = Math.max(-1.0f, Math.min(1.0f, clip.x / clip.w));
            float y2 = Math.max(-1.0f, Math.min(1.0f, clip.y / clip.w));
            minX = Math.min(minX, x2);
            minY = Math.min(minY, y2);
            maxX = Math.max(maxX, x2);
            maxY = Math.max(maxY, y2);
        }
    }
}

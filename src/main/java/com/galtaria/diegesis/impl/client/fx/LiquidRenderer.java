/*
 * Draws the liquid inside a tank as a translucent mesh. Each face of the container prism (four
 * corners for square tanks, a 14-sided ring for round ones) is clipped to the fill plane and drawn
 * with both windings. The cross-section at that plane is then drawn as the free surface. render
 * gets the fill level from LiquidVolume, fills the static ring and polygon scratch arrays, and
 * passes every face to a Pass, which holds the vertex consumer, sprite bounds, color and fill
 * plane shared by all vertices of one call. The surface is either a ring mesh with fresnel, sky
 * tint and highlights, or a 16×16 grid of flat cells shaded from LiquidSim values. look blends the
 * color of mixed contents. All scratch arrays are static and are overwritten on every call.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.client.LiquidLook;
import com.galtaria.diegesis.api.scene.Box;
import com.galtaria.diegesis.api.scene.TankBinding;
import com.galtaria.diegesis.api.state.TankContents;
import com.galtaria.diegesis.impl.client.ClientRegistry;
import com.galtaria.diegesis.impl.liquid.LiquidVolume;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Renders a tank's liquid: the container's walls, bottom and top clipped at the fill plane, and a
 * free surface drawn either as a shaded ring mesh or, for level square tanks seen from above, as a
 * grid of mottled cells. Everything goes into the translucent cull block sheet.
 */
public final class LiquidRenderer {
    // Sides of the ring used for round tanks.
    private static final int SEGMENTS = 14;
    /**
     * Capacity of the clip buffers. Clipping a convex polygon against one plane adds at most one
     * point, so the 14-point top or bottom needs at most 15 and a wall quad at most 5.
     */
    private static final int MAX_POINTS = 18;
    // Points around each surface ring when waves are drawn.
    private static final int WAVE_POINTS = 24;
    /**
     * Ring radii as fractions of the way from the surface center to its edge. Ring 0 collapses to
     * the center, so the innermost band is a fan of degenerate quads, and the last ring is the
     * brightened rim.
     */
    private static final float[] CALM_RINGS = {0.0F, 0.86F, 1.0F};
    /**
     * More rings give wave heights vertices to move; the calm set needs only the center, one inner
     * ring and the rim.
     */
    private static final float[] WAVE_RINGS = {0.0F, 0.22F, 0.44F, 0.64F, 0.8F, 0.92F, 1.0F};
    /**
     * 24 edge points times 7 rings is 168 vertices, the most that surface ever writes into VERTS,
     * NORMALS and COLORS.
     */
    private static final int MAX_VERTICES = WAVE_POINTS * WAVE_RINGS.length;

    // Sky tint blended into the surface by the fresnel term.
    private static final float SKY_R = 0.85F;
    private static final float SKY_G = 0.93F;
    private static final float SKY_B = 1.0F;

    // Optical path lengths, scaled by the liquid's own clearness.
    private static final float NEAR_PATH = 0.60F;    // outer wall faces
    private static final float NEAR_PATH_DEEP = 0.70F; // added with depth
    private static final float FAR_PATH = 0.35F;     // inner wall faces
    private static final float FAR_PATH_DEEP = 0.35F;  // added with depth
    private static final float SURFACE_PATH = 0.85F;  // looking through the surface

    /**
     * Lower bound for the projection spans in render, so a small tank shows part of the sprite
     * instead of stretching it.
     */
    private static final float SPRITE_SIZE = 16F;
    private static final float SPRITE_INSET = 0.02F; // stay inside the atlas entry

    // Mottled top: a grid of cells with stepped noise brightness, a flickering fringe near the
    // walls (seethe), foam patches and wake shading.
    private static final int MOTTLE_CELLS = 16;
    private static final float MOTTLE_UPRIGHT = 0.985F; // minimum up.y for the mottled top
    private static final float MOTTLE_SCALE = 0.60F;   // frequency of the coarse octave
    private static final float MOTTLE_DETAIL = 2.2F;   // frequency of the finer octave
    private static final float MOTTLE_STEPS = 7.0F;    // brightness bands
    private static final float MOTTLE_STRENGTH = 0.24F;
    private static final int SEETHE_CELLS = 2;         // band width, cells, of the wall fringe
    private static final float SEETHE_BEAT = 5F;       // flicker beats per clock unit
    private static final float SEETHE_AT_WALL = 0.50F; // chance per beat for a rim-ring cell
    private static final float SEETHE_INSIDE = 0.20F;  // the ring inward of the rim
    private static final float SEETHE_LIGHT = 0.32F;   // how far a lit cell moves toward white

    private static final float FOAM_SCALE = 0.45F;
    private static final float FOAM_DETAIL = 1.7F;
    private static final float FOAM_SHADE = 0.14F; // foam brightness banding
    private static final float FOAM_EDGE = 0.07F;  // patch edge width drawn at partial opacity
    private static final float WAKE_STEPS = 8F;    // wake shade quantization
    private static final float WAKE_GLOSS = 0.3F;  // how far a bright wake moves toward white

    // Don't animate waves on surfaces this small.
    private static final float MIN_WAVE_SIZE = 3F;

    private static final float FULLEST = 0.995F; // keep the full surface inside the container

    // Slope-to-brightness gain for waves on the mottled top.
    private static final float MOTTLE_WAVE_LIGHT = 6F;

    /**
     * The container outline in the horizontal plane, relative to the box center; render fills
     * these and surfacePoints reads them.
     */
    private static final float[] RING_X = new float[SEGMENTS];
    private static final float[] RING_Z = new float[SEGMENTS];
    private static final float[] POLY_A = new float[MAX_POINTS * 3]; // clip input
    private static final float[] POLY_B = new float[MAX_POINTS * 3]; // clip output
    /**
     * Up to 42 fill-plane crossings, one per prism edge of a round tank (three edges per ring
     * point); surface reorders them in place.
     */
    private static final float[] CUT = new float[SEGMENTS * 3 * 3];
    private static final float[] ANGLES = new float[SEGMENTS * 3];
    /**
     * The surface outline resampled to a fixed number of points, read by surface's ring loop.
     */
    private static final float[] EDGE = new float[WAVE_POINTS * 3];
    private static final float[] VERTS = new float[MAX_VERTICES * 3];
    private static final float[] NORMALS = new float[MAX_VERTICES * 3];
    private static final float[] COLORS = new float[MAX_VERTICES * 4];
    private static final Vector3f POINT = new Vector3f(); // reused pose transform targets
    private static final Vector3f NORMAL = new Vector3f();

    private LiquidRenderer() {}

    /**
     * @param up       direction the liquid surface faces, in tank space
     * @param lightDir direction toward the light, used for highlights and wave shading
     * @param pose     pose of the tank
     */
    public static void render(TankBinding binding, LiquidSim sim, Vector3fc up, Vector3fc lightDir,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // A missing look or a fill under 0.2% draws nothing at all.
        LiquidLook look = sim.look();
        float fraction = sim.fraction();
        if (look == null || fraction < 0.002F) return;
        // All geometry below is built relative to the box center in half-extents; emit adds the
        // center back.
        Box box = binding.inner();
        float centerX = (box.from().x() + box.to().x()) / 2f;
        float centerY = (box.from().y() + box.to().y()) / 2f;
        float centerZ = (box.from().z() + box.to().z()) / 2f;
        float halfX = (box.to().x() - box.from().x()) / 2f;
        float halfY = (box.to().y() - box.from().y()) / 2f;
        float halfZ = (box.to().z() - box.from().z()) / 2f;
        // Capping the requested fill keeps the full surface just inside the container.
        float level = LiquidVolume.level(halfX, halfY, halfZ,
                up.x(), up.y(), up.z(), Math.min(fraction, FULLEST));
        // Round tanks use a ring of SEGMENTS points, square tanks their four corners.
        int points = binding.round() ? SEGMENTS : 4;
        // Square corners run (+x,+z), (−x,+z), (−x,−z), (+x,−z), so consecutive corners share a
        // side and index 3 closes back to 0. Round points lie on an ellipse with radii halfX and
        // halfZ.
        for (int i = 0; i < points; i++) {
            if (binding.round()) {
                double angle = Math.PI * 2 * i / points;
                RING_X[i] = (float) Math.cos(angle) * halfX;
                RING_Z[i] = (float) Math.sin(angle) * halfZ;
            } else {
                RING_X[i] = i == 0 || i == 3 ? halfX : -halfX;
                RING_Z[i] = i == 0 || i == 1 ? halfZ : -halfZ;
            }
        }
        // Only the sprite's UV bounds are kept, by Pass.
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(look.sprite());
        // emit projects with x + z/2 and z + y, whose largest magnitudes are halfX + halfZ/2 and
        // halfZ + halfY, so twice those keeps the projection in range before clamping. For a box
        // with all halves 5, the width is max(16, 15) = 16. depthScale is floored at 0.5 for
        // shallow boxes.
        Pass pass = new Pass(buffers.getBuffer(Sheets.translucentCullBlockSheet()), pose.last(),
                sprite, look.emissive() ? LightTexture.FULL_BRIGHT : light, sim.color(),
                centerX, centerY, centerZ, Math.max(halfY, 0.5F), up, level,
                Math.max(SPRITE_SIZE, (halfX + halfZ / 2f) * 2f),
                Math.max(SPRITE_SIZE, (halfZ + halfY) * 2f));
        // Inverting the pose maps the origin of the pose's target space back into tank space.
        // surface uses this point for view directions and to pick which side of the surface faces
        // the viewer.
        pass.eye = pose.last().pose().invert(new Matrix4f()).transformPosition(new Vector3f())
                .sub(centerX, centerY, centerZ); // eye in container-center space
        // Viscosity dims the specular highlight.
        pass.sheen = 1f - 0.75f * look.viscosity();
        // Each side is a quad from bottom to top between consecutive ring points. With the bottom
        // below the level and the top above it, clip keeps bottom a, the crossing on a–b, the
        // crossing on c–d and bottom d, giving 4 points. A side wholly above the plane yields
        // none.
        for (int i = 0; i < points; i++) {
            int next = (i + 1) % points;
            set(POLY_A, 0, RING_X[i], -halfY, RING_Z[i]);
            set(POLY_A, 1, RING_X[i], halfY, RING_Z[i]);
            set(POLY_A, 2, RING_X[next], halfY, RING_Z[next]);
            set(POLY_A, 3, RING_X[next], -halfY, RING_Z[next]);
            int count = clip(POLY_A, 4, POLY_B, up, level);
            // The outward normal points from the center to the side's midpoint. For the square
            // side between corners 0 and 1 the midpoint is (0, halfZ), giving (0, 0, 1). The 1e-4
            // floor only guards the division.
            float faceX = (RING_X[i] + RING_X[next]) / 2f;
            float faceZ = (RING_Z[i] + RING_Z[next]) / 2f;
            float length = Math.max(1.0E-4F, (float) Math.hypot(faceX, faceZ));
            pass.wall(POLY_B, count, faceX / length, 0F, faceZ / length);
        }
        // Bottom face at −halfY, clipped the same way, so a steeply tilted surface can cut it too.
        // In this winding its face points down, matching the (0, −1, 0) normal.
        for (int i = 0; i < points; i++) {
            set(POLY_A, i, RING_X[i], -halfY, RING_Z[i]);
        }
        pass.wall(POLY_B, clip(POLY_A, points, POLY_B, up, level), 0F, -1F, 0F); // bottom
        // Top face, winding reversed.
        for (int i = 0; i < points; i++) {
            set(POLY_A, i, RING_X[points - 1 - i], halfY, RING_Z[points - 1 - i]);
        }
        // Reversed order makes the top face point up, like its (0, 1, 0) normal; it only has
        // points where the plane rises above halfY.
        pass.wall(POLY_B, clip(POLY_A, points, POLY_B, up, level), 0F, 1F, 0F);

        // The free surface: the container's cross-section at the fill plane.
        int cut = surfacePoints(points, halfY, up, level);
        if (cut >= 3) {
            // Waves need the smaller horizontal side to span MIN_WAVE_SIZE, that is halfX and
            // halfZ both at least 1.5.
            boolean waves = sim.isRippling()
                    && Math.min(halfX, halfZ) * 2f >= MIN_WAVE_SIZE;
            // Only a level, square top seen from above, with something to show, gets the
            // mottled cell mesh.
            if ((sim.mottle() > 0.01F || sim.edgeBoil() > 0.01F
                            || sim.foam() > 0.01F || sim.hasWake())
                    && !binding.round() && up.y() > MOTTLE_UPRIGHT && pass.eye.dot(up) > level) {
                // The eye test in the condition compares against the fill plane.
                pass.mottled(halfX, halfZ, sim, lightDir);
            } else {
                pass.surface(cut, sim, lightDir, waves);
            }
        }
    }

    /**
     * Writes point index as three consecutive floats; callers pass point indices, not float
     * offsets.
     */
    private static void set(float[] points, int index, float x, float y, float z) {
        points[index * 3] = x;
        points[index * 3 + 1] = y;
        points[index * 3 + 2] = z;
    }

    /** Sutherland–Hodgman clip of a convex polygon (no winding assumption) to up·p ≤ level. */
    private static int clip(float[] from, int count, float[] to, Vector3fc up, float level) {
        // Points with da ≤ 0 lie on or under the plane and are kept. A crossing is inserted where
        // an edge changes sign, at t = da/(da − db). For example, da = −1 and db = 3 give t =
        // 0.25, a quarter of the way from a to b. da != db guards that division, and any point
        // past MAX_POINTS is dropped.
        int out = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            float ax = from[i * 3], ay = from[i * 3 + 1], az = from[i * 3 + 2];
            float bx = from[j * 3], by = from[j * 3 + 1], bz = from[j * 3 + 2];
            float da = up.x() * ax + up.y() * ay + up.z() * az - level;
            float db = up.x() * bx + up.y() * by + up.z() * bz - level;
            if (da <= 0 && out < MAX_POINTS) set(to, out++, ax, ay, az);
            if ((da < 0) != (db < 0) && da != db && out < MAX_POINTS) {
                float t = da / (da - db);
                set(to, out++, ax + (bx - ax) * t, ay + (by - ay) * t, az + (bz - az) * t);
            }
        }
        // Fewer than 3 points leaves nothing for wall to draw.
        return out;
    }

    /** Every intersection of the container's edges with the fill plane, collected in CUT. */
    private static int surfacePoints(int length, float halfY, Vector3fc up, float level) {
        // For each ring point this tests the vertical edge there, plus the bottom and top edges
        // toward the next point, so each prism edge is tested once. Points come out in edge order,
        // not around the outline, so surface sorts them.
        int count = 0;
        for (int i = 0; i < length; i++) {
            int next = (i + 1) % length;
            count = cut(count, RING_X[i], -halfY, RING_Z[i], RING_X[i], halfY, RING_Z[i], up, level);
            count = cut(count, RING_X[i], -halfY, RING_Z[i], RING_X[next], -halfY, RING_Z[next], up, level);
            count = cut(count, RING_X[i], halfY, RING_Z[i], RING_X[next], halfY, RING_Z[next], up, level);
        }
        return count;
    }

    private static int cut(int count, float ax, float ay, float az,
            float bx, float by, float bz, Vector3fc up, float level) {
        // Same signed-distance test as clip, adding at most one point per edge.
        float da = up.x() * ax + up.y() * ay + up.z() * az - level;
        float db = up.x() * bx + up.y() * by + up.z() * bz - level;
        if ((da < 0) != (db < 0) && da != db) {
            float t = da / (da - db);
            set(CUT, count++, ax + (bx - ax) * t, ay + (by - ay) * t, az + (bz - az) * t);
        }
        return count;
    }

    /** Blended look, color weighted by each portion's amount. */
    public static LiquidLook look(TankContents contents) {
        // Channels are weighted averages by amount. total is at least 1, so empty contents give a
        // zero color rather than a division by zero. Example: 300 units at alpha 255 with 100 at
        // alpha 0 in a total of 400 gives a = 191.25, rounded to 191.
        float a = 0, r = 0, g = 0, b = 0;
        int total = Math.max(contents.amount(), 1);
        for (TankContents.Portion portion : contents.portions()) {
            int color = ClientRegistry.liquid(portion.liquid()).color();
            float weight = (float) portion.amount() / total;
            // >>> keeps the alpha byte unsigned; for the other channels the 0xFF mask removes any
            // sign bits.
            a += (color >>> 24) * weight;
            r += ((color >> 16) & 0xFF) * weight;
            g += ((color >> 8) & 0xFF) * weight;
            b += (color & 0xFF) * weight;
        }
        // Sprite, emission and viscosity follow the main liquid; color is the mix.
        ResourceLocation main = contents.main();
        LiquidLook mainLook = ClientRegistry.liquid(main);
        int blended = (Math.round(a) << 24) | (Math.round(r) << 16)
                | (Math.round(g) << 8) | Math.round(b);
        return new LiquidLook(blended, mainLook.sprite(),
                mainLook.emissive(), mainLook.viscosity());
    }

    /**
     * Per-call state shared by every vertex of one render: buffer, pose, sprite UVs, light, base
     * color, box center, fill plane, eye and sheen.
     */
    private static final class Pass {
        private final VertexConsumer consumer;
        private final PoseStack.Pose pose;
        private final float u0;
        private final float uSpan;
        private final float v0;
        private final float vSpan;
        private final int light;
        private final float red;
        private final float green;
        private final float blue;
        private final float clearness; // ln(1 - alpha): per-unit-length transmission exponent
        /**
         * cx, cy and cz are added back in emit. depthScale sets how fast wall shading saturates
         * with depth.
         */
        private final float cx, cy, cz, depthScale;
        private final Vector3fc up;
        private final float level;
        private final float spriteWidth;
        private final float spriteHeight;
        /**
         * eye is null until render assigns it after construction; surface and render's mottled
         * test read it.
         */
        private Vector3f eye;
        private float sheen;

        Pass(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite, int light,
                int color, float cx, float cy, float cz, float depthScale, Vector3fc up,
                float level, float spriteWidth, float spriteHeight) {
            // Defaults to 1, so only render's viscosity value changes it.
            this.sheen = 1f;
            this.consumer = consumer;
            this.pose = pose;
            this.u0 = sprite.getU0();
            this.uSpan = sprite.getU1() - u0;
            this.v0 = sprite.getV0();
            this.vSpan = sprite.getV1() - v0;
            this.light = light;
            float alpha = (color >>> 24) / 255f;
            // Example: alpha 0.5 gives ln 0.5 ≈ −0.69. Full alpha 1 is held at ln 0.002 ≈ −6.2, so
            // the log stays finite.
            clearness = (float) Math.log(Math.max(1f - alpha, 0.002f));
            this.red = ((color >> 16) & 0xFF) / 255f;
            this.green = ((color >> 8) & 0xFF) / 255f;
            this.blue = (color & 0xFF) / 255f;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.depthScale = depthScale;
            this.up = up;
            this.level = level;
            this.spriteWidth = spriteWidth;
            this.spriteHeight = spriteHeight;
        }

        /** A clipped container face: both windings so interior views connect. */
        void wall(float[] points, int count, float nx, float ny, float nz) {
            // Quads fan from point 0, each covering two triangles. For count 5, i = 1 gives
            // (0,1,2,3) and i = 3 gives (0,3,4,4), where the repeated index collapses it to a
            // triangle. Each quad is also emitted reversed with the negated normal and inward
            // shading, so whichever side faces the viewer passes culling.
            if (count < 3) return;
            // Fan from point 0 — clipped faces are convex.
            for (int i = 1; i < count - 1; i += 2) {
                int a = Math.min(i + 1, count - 1);
                int b = Math.min(i + 2, count - 1);
                vertexOf(points, 0, nx, ny, nz, false);
                vertexOf(points, i, nx, ny, nz, false);
                vertexOf(points, a, nx, ny, nz, false);
                vertexOf(points, b, nx, ny, nz, false);
                vertexOf(points, b, -nx, -ny, -nz, true);
                vertexOf(points, a, -nx, -ny, -nz, true);
                vertexOf(points, i, -nx, -ny, -nz, true);
                vertexOf(points, 0, -nx, -ny, -nz, true);
            }
        }

        private void vertexOf(float[] points, int index, float nx, float ny, float nz,
                boolean inward) {
            float x = points[index * 3], y = points[index * 3 + 1], z = points[index * 3 + 2];
            // Height is distance along up; depth below the fill plane is 0 at or above it.
            // Example: depth equal to 1.1 × depthScale gives scaled = 1 − e^−1 ≈ 0.63, so an outer
            // face there has shade ≈ 0.73 and path ≈ 1.04.
            float height = up.x() * x + up.y() * y + up.z() * z;
            float depth = Math.max(0f, level - height);
            // Deeper points get darker and thicker.
            float scaled = 1f - (float) Math.exp(-depth / (depthScale * 1.1f));
            float shade, path;
            // Inward copies are darker (0.8 falling to 0.5) and use the shorter far path.
            if (inward) {
                shade = 0.8f - 0.3f * scaled;
                path = thickness(FAR_PATH + FAR_PATH_DEEP * scaled);
            } else {
                shade = 1f - 0.42f * scaled;
                path = thickness(NEAR_PATH + NEAR_PATH_DEEP * scaled);
            }
            emit(x, y, z, nx, ny, nz, red * shade, green * shade, blue * shade, path);
        }

        /** How opaque this liquid is over a given optical path length. */
        private float thickness(float path) {
            // Equals 1 − (1 − alpha)^path, so a path of 1 reproduces the liquid's own alpha. With
            // alpha 0.5, a path of 0.6 gives 1 − 0.5^0.6 ≈ 0.34.
            return 1f - (float) Math.exp(clearness * path);
        }

        private void emit(float x, float y, float z, float nx, float ny, float nz,
                float r, float g, float b, float alpha) {
            // POINT and NORMAL are reused, so each emit overwrites the previous vertex's
            // transform.
            pose.pose().transformPosition(x + cx, y + cy, z + cz, POINT);
            pose.normal().transform(nx, ny, nz, NORMAL);
            // Planar projection onto the sprite, kept inside the atlas entry.
            float s = Mth.clamp(0.5F + (x + z * 0.5F) / spriteWidth, SPRITE_INSET, 1F - SPRITE_INSET);
            // Example: with x = 5, z = 0 and width 16, s = 0.5 + 5/16 = 0.8125. The inset keeps
            // samples off neighbouring atlas entries.
            float t = Mth.clamp(0.5F + (z + y) / spriteHeight, SPRITE_INSET, 1F - SPRITE_INSET);
            // Colors are capped at 1 here because mottle, rim, seethe and wake steps can push them
            // above it. Alpha is clamped into 0–1 because the summed surface and rim alphas can
            // leave that range.
            consumer.addVertex(POINT.x, POINT.y, POINT.z,
                    FastColor.ARGB32.colorFromFloat(Mth.clamp(alpha, 0F, 1F),
                            Math.min(r, 1F), Math.min(g, 1F), Math.min(b, 1F)),
                    u0 + uSpan * s, v0 + vSpan * t,
                    OverlayTexture.NO_OVERLAY, light, NORMAL.x, NORMAL.y, NORMAL.z);
        }

        /** Grid of flat-colored cells over the top: rotated noise mottle, seethe near the walls,
         *  foam patches, wave shading and wake shading. */
        void mottled(float halfX, float halfZ, LiquidSim sim, Vector3fc sunDir) {
            // Each cell spans 2·halfX/16 by 2·halfZ/16 and becomes one flat-colored quad. Corners
            // come from cell(), so neighbouring cells share corner heights.
            int cells = MOTTLE_CELLS;
            boolean waves = sim.isRippling();
            // The noise pattern turns with the simulation's rotation angle.
            float cosQ = Mth.cos(sim.turned());
            float sinQ = Mth.sin(sim.turned());
            float strength = sim.mottle() * MOTTLE_STRENGTH;
            float alpha = thickness(0.85f); // top film: shallow path
            for (int j = 0; j < cells; j++) {
                float z0 = -halfZ + 2f * halfZ * j / cells, z1 = -halfZ + 2f * halfZ * (j + 1) / cells;
                for (int i = 0; i < cells; i++) {
                    float x0 = -halfX + 2f * halfX * i / cells, x1 = -halfX + 2f * halfX * (i + 1) / cells;
                    float cx = (x0 + x1) / 2f, cz = (z0 + z1) / 2f;
                    // Two noise octaves, stepped into bands.
                    float tx = cx * cosQ + cz * sinQ, tz = cz * cosQ - cx * sinQ;
                    float octave = 0.65F * noise(tx * MOTTLE_SCALE, tz * MOTTLE_SCALE)
                            + 0.35F * noise(tx * MOTTLE_DETAIL + 7F, tz * MOTTLE_DETAIL + 3F);
                    // octave lies in 0–1; rounding to sevenths and subtracting 0.5 gives a band
                    // offset in −0.5 to 0.5. Example: octave 0.6 gives round(4.2) = 4, and 4/7 −
                    // 0.5 ≈ 0.071. With mottle 1 the shade swings by up to ±0.24.
                    float detail = Math.round(octave * MOTTLE_STEPS) / MOTTLE_STEPS - 0.5F;
                    // 1 at the middle, falling toward the walls by the larger normalized distance;
                    // rim cell centers give 1/16.
                    float bowl = 1f - Math.max(Math.abs(cx) / halfX, Math.abs(cz) / halfZ);
                    // Banded noise plus a slight brightening toward the middle.
                    float shade = 1f + detail * strength * 2f + bowl * sim.mottle() * 0.12f;
                    boolean rim = i == 0 || j == 0 || i == cells - 1 || j == cells - 1;
                    float rr = red * shade, gg = green * shade, bb = blue * shade;
                    // The outermost ring of cells is a little paler.
                    if (rim) {
                        // Moving 20% toward white keeps a channel at or below 1 if it started
                        // there.
                        rr += (1f - rr) * 0.2F;
                        gg += (1f - gg) * 0.2F;
                        bb += (1f - bb) * 0.2F;
                    }
                    // Cells to the nearest wall: 0 on the rim, up to 7 for the middle cells of the
                    // 16-cell grid.
                    int depth = Math.min(Math.min(j, i), Math.min(cells - 1 - j, cells - 1 - i));
                    if (depth < SEETHE_CELLS && sim.edgeBoil() > 0.01F) {
                        // Each cell flickers on its own beat.
                        int cell = j * cells + i;
                        // The beat steps SEETHE_BEAT times per clock unit, with a per-cell offset
                        // of up to 7 beats, so cells switch at different moments. Hashing the cell
                        // with its beat gives a fresh value each beat. With edgeBoil 1, the chance
                        // is 0.5 on the rim and 0.2 one ring in.
                        int beat = Mth.floor(sim.clock() * SEETHE_BEAT + hash(cell, 5) * 7F);
                        float chance = sim.edgeBoil() * (depth == 0 ? SEETHE_AT_WALL : SEETHE_INSIDE);
                        if (hash(cell, beat) < chance) {
                            // Mix toward white without exceeding 1.
                            float whiten = SEETHE_LIGHT;
                            rr += (1f - rr) * whiten;
                            gg += (1f - gg) * whiten;
                            bb += (1f - bb) * whiten;
                        }
                    }
                    // Rim cells are a little more opaque.
                    float cellAlpha = rim ? alpha + 0.15F : alpha;
                    // Foam patches from noise, denser toward the walls.
                    if (sim.foam() > 0.01F) {
                        // inward is 0 on the rim and 7/7.5 ≈ 0.93 at the middle. Example: foam 0.5
                        // and rim noise 0.3 give patch 0.18 + 0.4 − 0.5 = 0.08, a full foam cell;
                        // noise 0.2 gives 0.02, below FOAM_EDGE, so the cell is only 55% blended.
                        float inward = (float) depth / Math.max(1F, (cells - 1) / 2F);
                        float patchField = 0.6F * noise(tx * FOAM_SCALE + 11F, tz * FOAM_SCALE + 5F)
                                + 0.4F * (1F - inward);
                        float patch = patchField - (1F - sim.foam());
                        if (patch > 0F) {
                            // Banded foam brightness, partial opacity at patch edges.
                            int foam = sim.foamColor();
                            // Noise rounded to thirds gives lace of 1, ≈0.953, ≈0.907 or 0.86.
                            float lace = 1F - FOAM_SHADE
                                    * (Math.round(noise(tx * FOAM_DETAIL + 3F, tz * FOAM_DETAIL + 9F) * 3F) / 3F);
                            float edge = patch < FOAM_EDGE ? 0.55F : 1F;
                            rr = Mth.lerp(edge, rr, ((foam >> 16) & 0xFF) / 255F * lace);
                            gg = Mth.lerp(edge, gg, ((foam >> 8) & 0xFF) / 255F * lace);
                            bb = Mth.lerp(edge, bb, (foam & 0xFF) / 255F * lace);
                            // Opacity also blends toward the foam color's own alpha byte.
                            cellAlpha = Mth.lerp(edge, cellAlpha, (foam >>> 24) / 255F);
                        }
                    }
                    // Waves: shade each cell by its slope toward the light, in steps.
                    if (waves) {
                        // u runs 0–1 across x; v grows toward −z. cell uses the same mapping, so
                        // shading matches displacement.
                        float u = 0.5F + cx / (2F * halfX);
                        float v = 0.5F - cz / (2F * halfZ);
                        // e is half a cell in UV. A central difference over 2e gives slope per UV
                        // unit, and one UV unit spans 2·halfX, hence 4e·halfX. slopeZ is negated
                        // because v runs against z.
                        float e = 0.5F / cells;
                        float slopeX = (sim.height(u + e, v) - sim.height(u - e, v)) / (4F * e * halfX);
                        float slopeZ = -(sim.height(u, v + e) - sim.height(u, v - e)) / (4F * e * halfZ);
                        float lit = Mth.clamp((slopeX * sunDir.x() + slopeZ * sunDir.z()) * MOTTLE_WAVE_LIGHT,
                                -0.3F, 0.45F);
                        // Quantized to eighths, so 0.2 becomes 0.25. A negative value scales the
                        // color down (−0.3 keeps 70%); a positive one moves it toward white.
                        lit = Math.round(lit * 8F) / 8F;
                        rr = rr * (1F + Math.min(0F, lit)) + (1F - rr) * Math.max(0F, lit);
                        gg = gg * (1F + Math.min(0F, lit)) + (1F - gg) * Math.max(0F, lit);
                        bb = bb * (1F + Math.min(0F, lit)) + (1F - bb) * Math.max(0F, lit);
                    }
                    // Wakes darken or brighten the cell, in steps.
                    float wake = Math.round(sim.wakeShade(i, j) * WAKE_STEPS) / WAKE_STEPS;
                    float gloss = Math.max(0F, wake) * WAKE_GLOSS;
                    rr = rr * (1F + wake) + (1F - rr) * gloss;
                    gg = gg * (1F + wake) + (1F - gg) * gloss;
                    bb = bb * (1F + wake) + (1F - bb) * gloss;
                    // These four corners, in this order, form the cell's quad.
                    cell(x0, z0, sim, halfX, halfZ, rr, gg, bb, cellAlpha);
                    cell(x0, z1, sim, halfX, halfZ, rr, gg, bb, cellAlpha);
                    cell(x1, z1, sim, halfX, halfZ, rr, gg, bb, cellAlpha);
                    cell(x1, z0, sim, halfX, halfZ, rr, gg, bb, cellAlpha);
                }
            }
        }

        /** One cell corner: the point on the fill plane above (x, z), lowered by the wave height. */
        private void cell(float x, float z, LiquidSim sim, float halfX, float halfZ,
                float r, float g, float b, float alpha) {
            // Intersect the vertical through this point with the tilted fill plane.
            float flat = (level - up.x() * x - up.z() * z) / up.y();
            // The sim height is applied straight down along y, not along up. mottled runs only
            // when up.y exceeds 0.985, so the division by up.y above never nears zero.
            float yOff = -sim.height(0.5F + x / (2F * halfX), 0.5F - z / (2F * halfZ));
            // The normal stays up; wave and wake shading are baked into the color instead.
            emit(x, flat + yOff, z, up.x(), up.y(), up.z(), r, g, b, alpha);
        }

        private static float noise(float x, float y) {
            // Value noise in 0–1: hashed lattice corners blended bilinearly with a smoothstep
            // fade. A fraction of 0.25 fades to 0.15625, and 0.5 stays 0.5.
            int ix = Mth.floor(x), iy = Mth.floor(y);
            float fx = x - ix, fy = y - iy;
            fx = fx * fx * (3F - 2F * fx);
            fy = fy * fy * (3F - 2F * fy);
            float a = Mth.lerp(fx, hash(ix, iy), hash(ix + 1, iy));
            float b = Mth.lerp(fx, hash(ix, iy + 1), hash(ix + 1, iy + 1));
            return Mth.lerp(fy, a, b);
        }

        private static float hash(int i, int j) {
            // int overflow wraps as Java defines it; the low 16 bits are scaled to 0–1.
            int n = i * 374761393 + j * 668265263;
            n = (n ^ (n >>> 13)) * 1274126177;
            return ((n ^ (n >>> 16)) & 0xFFFF) / 65535F;
        }

        /** The free surface as rings around its center, with fresnel, sky tint and highlights. */
        void surface(int count, LiquidSim sim, Vector3fc lightDir, boolean rippling) {
            // a is +x with its component along up removed. When up is nearly ±x that leaves almost
            // nothing, so +z is used instead. b = up × a completes a frame in the surface plane.
            Vector3f a = new Vector3f(1, 0, 0).fma(-up.x(), up);
            if (a.lengthSquared() < 1.0E-4F) a.set(0, 0, 1).fma(-up.z(), up);
            a.normalize();
            Vector3f b = new Vector3f(up).cross(a);
            // The center is the plain average of the cut points, not an area centroid.
            float centerX = 0, centerY = 0, centerZ = 0;
            for (int i = 0; i < count; i++) {
                centerX += CUT[i * 3];
                centerY += CUT[i * 3 + 1];
                centerZ += CUT[i * 3 + 2];
            }
            centerX /= count;
            centerY /= count;
            centerZ /= count;
            // Extents start at 0.001, so the UV divisions below never divide by zero.
            float maxA = 0.001F, maxB = 0.001F;
            for (int i = 0; i < count; i++) {
                float ox = CUT[i * 3] - centerX, oy = CUT[i * 3 + 1] - centerY,
                        oz = CUT[i * 3 + 2] - centerZ;
                float pa = ox * a.x + oy * a.y + oz * a.z;
                float pb = ox * b.x + oy * b.y + oz * b.z;
                maxA = Math.max(maxA, Math.abs(pa));
                maxB = Math.max(maxB, Math.abs(pb));
                ANGLES[i] = (float) Math.atan2(pb, pa);
            }
            for (int i = 1; i < count; i++) { // sort the cut points by angle around the center
                // Insertion sort on angle; count is at most 42.
                float angle = ANGLES[i], cutX = CUT[i * 3], cutY = CUT[i * 3 + 1],
                        cutZ = CUT[i * 3 + 2];
                int j = i - 1;
                while (j >= 0 && ANGLES[j] > angle) {
                    ANGLES[j + 1] = ANGLES[j];
                    set(CUT, j + 1, CUT[j * 3], CUT[j * 3 + 1], CUT[j * 3 + 2]);
                    j--;
                }
                ANGLES[j + 1] = angle;
                set(CUT, j + 1, cutX, cutY, cutZ);
            }
            // Calm surfaces with 24 or fewer points use exactly the sorted points, since each
            // position is then a whole index. Rippling always resamples to 24.
            int edges = rippling ? WAVE_POINTS : Math.min(count, WAVE_POINTS);
            for (int i = 0; i < edges; i++) {
                // Example: with count 6 and 24 edges, i = 5 gives position 1.25, a quarter of the
                // way from point 1 to point 2.
                float position = (float) i / edges * count;
                int start = (int) position % count, end = (start + 1) % count;
                float fraction = position - (int) position;
                set(EDGE, i,
                        CUT[start * 3] + (CUT[end * 3] - CUT[start * 3]) * fraction,
                        CUT[start * 3 + 1] + (CUT[end * 3 + 1] - CUT[start * 3 + 1]) * fraction,
                        CUT[start * 3 + 2] + (CUT[end * 3 + 2] - CUT[start * 3 + 2]) * fraction);
            }
            float[] rings = rippling ? WAVE_RINGS : CALM_RINGS;
            Vector3f I = new Vector3f(); // surface → viewer
            Vector3f H = new Vector3f();
            Vector3f normal = new Vector3f();
            // planeDistance is the plane's offset through the center; an eye on or above it sees
            // the top side.
            float planeDistance = up.x() * centerX + up.y() * centerY + up.z() * centerZ;
            boolean topVisible = up.x() * eye.x + up.y() * eye.y + up.z() * eye.z >= planeDistance;
            for (int ring = 0; ring < rings.length; ring++) {
                float scale = rings[ring];
                boolean rim = ring == rings.length - 1;
                for (int i = 0; i < edges; i++) {
                    int index = ring * edges + i;
                    float x = centerX + (EDGE[i * 3] - centerX) * scale;
                    float y = centerY + (EDGE[i * 3 + 1] - centerY) * scale;
                    float z = centerZ + (EDGE[i * 3 + 2] - centerZ) * scale;
                    float localA = (x - centerX) * a.x + (y - centerY) * a.y
                            + (z - centerZ) * a.z;
                    float localB = (x - centerX) * b.x + (y - centerY) * b.y
                            + (z - centerZ) * b.z;
                    // Local coordinates normalized by the extents into 0–1 are the height-field
                    // coordinates passed to sim.height.
                    float texU = 0.5F + localA / (maxA * 2F);
                    float texV = 0.5F + localB / (maxB * 2F);
                    normal.set(up);
                    if (rippling) {
                        // Zero displacement on the rim keeps the surface edge on the walls.
                        float displacement = rim ? 0F : -sim.height(texU, texV);
                        x += up.x() * displacement;
                        y += up.y() * displacement;
                        z += up.z() * displacement;
                        // Same slope form as mottled, with a step of 0.09 in UV; the 2.2 gain then
                        // tilts the normal.
                        float step = 0.09F;
                        float slopeA = (sim.height(texU + step, texV) - sim.height(texU - step, texV))
                                / (4F * step * maxA);
                        float slopeB = (sim.height(texU, texV + step) - sim.height(texU, texV - step))
                                / (4F * step * maxB);
                        normal.fma(slopeA * 2.2F, a).fma(slopeB * 2.2F, b).normalize();
                    }
                    set(VERTS, index, x, y, z);
                    set(NORMALS, index, normal.x, normal.y, normal.z);
                    I.set(eye).sub(x, y, z).normalize();
                    float facing = Math.abs(normal.dot(I));
                    float f = 1f - facing;
                    // Example: facing 1 gives 0.04; facing 0.5 gives 0.04 + 0.96 × 0.0625 = 0.1.
                    float fresnel = 0.04F + 0.96F * f * f * f * f; // strong rim, calm center
                    float specular = 0F;
                    // The highlight uses the half vector between light and view, raised to 48, and
                    // shows only from above. An ndh of 0.98 gives about 0.38 before sheen.
                    if (topVisible) {
                        H.set(lightDir).add(I).normalize();
                        float ndh = Math.max(0, normal.dot(H));
                        specular = (float) Math.pow(ndh, 48F) * sheen;
                    }
                    float sky = topVisible ? fresnel * 0.75F : 0F;
                    // Light facing of the tilted normal minus that of the flat one: zero on calm
                    // water, positive on slopes toward the light.
                    float crest = rippling
                            ? (normal.dot(lightDir) - up.x() * lightDir.x() - up.y() * lightDir.y()
                                    - up.z() * lightDir.z()) * 2.4F * sheen : 0F;
                    float w = (topVisible ? 1.06F : 0.7F) + Mth.clamp(crest, -0.35F, 0.6F);
                    float outR = red * w * (1F - sky) + SKY_R * sky + specular;
                    float outG = green * w * (1F - sky) + SKY_G * sky + specular;
                    float outB = blue * w * (1F - sky) + SKY_B * sky + specular;
                    // This sum can exceed 1; emit clamps it.
                    float outA = thickness(SURFACE_PATH) + fresnel * 0.4F + specular * 0.6F;
                    if (rim) {
                        outR = outR + (1F - outR) * 0.45F;
                        outG = outG + (1F - outG) * 0.45F;
                        outB = outB + (1F - outB) * 0.45F;
                        outA += 0.22F;
                    }
                    COLORS[index * 4] = outR;
                    COLORS[index * 4 + 1] = outG;
                    COLORS[index * 4 + 2] = outB;
                    COLORS[index * 4 + 3] = outA;
                }
            }
            // Bands join each ring to the next. Winding follows topVisible so the visible side
            // passes culling, and the normal is flipped for the underside.
            for (int ring = 0; ring < rings.length - 1; ring++) {
                for (int i = 0; i < edges; i++) {
                    int next = (i + 1) % edges;
                    int topA = ring * edges + i, bottomA = topA + edges;
                    int topB = ring * edges + next, bottomB = topB + edges;
                    if (topVisible) {
                        surfaceVertex(topA, 1F);
                        surfaceVertex(bottomA, 1F);
                        surfaceVertex(bottomB, 1F);
                        surfaceVertex(topB, 1F);
                    } else {
                        surfaceVertex(topB, -1F);
                        surfaceVertex(bottomB, -1F);
                        surfaceVertex(bottomA, -1F);
                        surfaceVertex(topA, -1F);
                    }
                }
            }
        }

        /**
         * normalSign flips the stored normal for the underside without changing the shared NORMALS
         * data.
         */
        private void surfaceVertex(int index, float normalSign) {
            emit(VERTS[index * 3], VERTS[index * 3 + 1], VERTS[index * 3 + 2],
                    NORMALS[index * 3] * normalSign, NORMALS[index * 3 + 1] * normalSign,
                    NORMALS[index * 3 + 2] * normalSign, COLORS[index * 4],
                    COLORS[index * 4 + 1], COLORS[index * 4 + 2], COLORS[index * 4 + 3]);
        }
    }
}

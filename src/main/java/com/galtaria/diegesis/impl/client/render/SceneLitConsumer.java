/*
 * Raises each vertex's block light to the brightest level a list of point sources gives it,
 * leaving sky light and all other data as they came. The full addVertex moves the position and
 * normal into station space with the given matrices, measures each source there, and skips sources
 * that a PlaceSurface rectangle blocks. Baked quads are first unpacked into posed, shaded corners
 * and cut into a grid of pieces, and each interpolated corner takes that same path. The scratch
 * position and normal are filled by lit and read by levelFrom, so levelFrom is only meaningful
 * after lit has run.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.scene.PlaceSurface;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Vec3i;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Raises each vertex's block light to what the scene's light sources give it, and cuts baked
 *  quads into smaller pieces so the light can vary across a face. */
final class SceneLitConsumer implements VertexConsumer {

    /** Margin for facing away from a source and for lying on either side of a surface's plane. */
    private static final float PAST = 0.05f;
    /** Longest edge of a piece a quad is cut into, in station space. */
    private static final float PIECE = 1.5f;
    /**
     * At most this many pieces per edge, so one quad becomes at most 100 pieces.
     */
    private static final int MOST_PIECES = 10;
    /** The highest block light value. */
    private static final int FULL = 240;

    private final VertexConsumer delegate;
    /**
     * Maps incoming vertex positions into the space the sources and surfaces use; normalToStation
     * does the same for normals.
     */
    private final Matrix4f toStation;
    private final Matrix3f normalToStation;
    /**
     * Each source holds x, y, z, a strength and a range, in the order levelFrom reads them.
     */
    private final List<float[]> lights;
    private final List<PlaceSurface> surfaces;

    private final Vector3f position = new Vector3f();
    private final Vector3f normal = new Vector3f();

    SceneLitConsumer(VertexConsumer delegate, Matrix4f toStation, Matrix3f normalToStation,
                     List<float[]> lights, List<PlaceSurface> surfaces) {
        this.delegate = delegate;
        this.toStation = toStation;
        this.normalToStation = normalToStation;
        this.lights = lights;
        this.surfaces = surfaces;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v,
                          int overlay, int light, float normalX, float normalY, float normalZ) {
        delegate.addVertex(x, y, z, color, u, v, overlay,
                           lit(x, y, z, light, normalX, normalY, normalZ), normalX, normalY, normalZ);
    }

    /** The brightest of the vertex's own block light and each source's level here; sky light is kept. */
    private int lit(float x, float y, float z, int light,
                    float normalX, float normalY, float normalZ) {
        toStation.transformPosition(position.set(x, y, z));
        normalToStation.transform(normal.set(normalX, normalY, normalZ));
        // A zero normal is left as it is rather than normalised.
        if (normal.lengthSquared() > 1e-8f) {
            // levelFrom divides the dot product only by the distance, so it needs a unit normal.
            normal.normalize();
        }

        // Packed light holds block light in the low 16 bits and sky light in the high 16. For
        // 0x00F00050 the block light is 80; a source at level 10 gives 160, and the result is
        // 0x00F000A0.
        float block = light & 0xFFFF;
        for (float[] source : lights) {
            // Source levels are scaled by 16 to match packed block light, so a full level of 15
            // reaches FULL.
            block = Math.max(block, levelFrom(source) * 16f);
        }
        return Math.min(FULL, Math.round(block)) | (light & ~0xFFFF);
    }

    /** Baked quads are cut into pieces no longer than about PIECE, so the light can vary across a face. */
    @Override
    public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness,
                            float red, float green, float blue, float alpha, int[] lightmap,
                            int overlay, boolean readColor) {
        int[] data = quad.getVertices();
        // Only the layout with 8 ints per vertex is unpacked and cut; any other layout goes to the
        // interface's default.
        if (data.length != 4 * 8) {
            VertexConsumer.super.putBulkData(pose, quad, brightness, red, green, blue, alpha,
                                             lightmap, overlay, readColor);
            return;
        }

        Vec3i facing = quad.getDirection().getNormal();
        // A single face normal from the quad's direction serves every piece.
        Vector3f normal = pose.normal().transform(new Vector3f(facing.getX(), facing.getY(), facing.getZ()));

        // Per corner: position, the shaded colour, texture, block and sky light, alpha.
        float[][] corner = new float[4][];
        for (int k = 0; k < 4; k++) {
            int at = k * 8;
            // Positions are posed here, so the pieces reach addVertex already transformed.
            Vector4f position = pose.pose().transform(new Vector4f(Float.intBitsToFloat(data[at]),
                                                                   Float.intBitsToFloat(data[at + 1]),
                                                                   Float.intBitsToFloat(data[at + 2]),
                                                                   1f));
            int color = data[at + 3];
            float shade = brightness[k];
            // The baked colour keeps red in its low byte and alpha in its top byte.
            float outRed = (readColor ? (color & 0xFF) / 255f : 1f) * shade * red;
            float outGreen = (readColor ? ((color >> 8) & 0xFF) / 255f : 1f) * shade * green;
            float outBlue = (readColor ? ((color >> 16) & 0xFF) / 255f : 1f) * shade * blue;

            // The brighter of the light passed in and the light baked into the quad.
            int baked = data[at + 6];
            int light = lightmap[k];
            float blockLight = Math.max(light & 0xFFFF, baked & 0xFFFF);
            float skyLight = Math.max((light >>> 16) & 0xFFFF, (baked >>> 16) & 0xFFFF);
            float vertexAlpha = (readColor ? (color >>> 24) / 255f : 1f) * alpha;

            corner[k] = new float[] {position.x(), position.y(), position.z(),
                    outRed, outGreen, outBlue, Float.intBitsToFloat(data[at + 4]),
                    Float.intBitsToFloat(data[at + 5]), blockLight, skyLight, vertexAlpha};
        }

        // Grid size comes from the edges from corner 0 to 1 and from 0 to 3. An edge 4 units long
        // in station space gives ceil(4 / 1.5) = 3 pieces; one 20 units long would give 14 but is
        // capped at 10.
        int across = pieces(corner[0], corner[1]);
        int down = pieces(corner[0], corner[3]);
        float[] point = new float[11];
        for (int i = 0; i < across; i++) {
            for (int j = 0; j < down; j++) {
                // Each cell's corners go (i, j), (i+1, j), (i+1, j+1), (i, j+1), the same winding
                // as corners 0 to 3.
                emit(corner, (float) i / across, (float) j / down, point, overlay, normal);
                emit(corner, (float) (i + 1) / across, (float) j / down, point, overlay, normal);
                emit(corner, (float) (i + 1) / across, (float) (j + 1) / down, point, overlay, normal);
                emit(corner, (float) i / across, (float) (j + 1) / down, point, overlay, normal);
            }
        }
    }

    /** How many pieces an edge is cut into: its length in station space over PIECE, from 1 to MOST_PIECES. */
    private int pieces(float[] a, float[] b) {
        Vector3f at = toStation.transformPosition(new Vector3f(a[0], a[1], a[2]));
        Vector3f to = toStation.transformPosition(new Vector3f(b[0], b[1], b[2]));
        return Math.max(1, Math.min(MOST_PIECES, (int) Math.ceil(at.distance(to) / PIECE)));
    }

    private void emit(float[][] corner, float u, float v, float[] point,
                      int overlay, Vector3f normal) {
        // Bilinear weights that sum to 1. u = 0, v = 0 gives corner 0 exactly, and u = 1, v = 1
        // gives corner 2.
        float w0 = (1 - u) * (1 - v);
        float w1 = u * (1 - v);
        float w2 = u * v;
        float w3 = (1 - u) * v;
        for (int k = 0; k < point.length; k++) {
            point[k] = corner[0][k] * w0 + corner[1][k] * w1
                + corner[2][k] * w2 + corner[3][k] * w3;
        }

        int light = Math.round(point[8]) | (Math.round(point[9]) << 16);
        int color = (argb(point[10]) << 24) | (argb(point[3]) << 16)
            | (argb(point[4]) << 8) | argb(point[5]);
        // Goes through this class's own addVertex, so each piece also gets scene light.
        addVertex(point[0], point[1], point[2], color, point[6], point[7], overlay, light,
                  normal.x(), normal.y(), normal.z());
    }

    private static int argb(float channel) {
        // Scales a channel from 0 to 1 into a byte and clamps it; a shaded 1.2 would give 306 and
        // becomes 255.
        return Math.max(0, Math.min(255, Math.round(channel * 255f)));
    }

    /** How much of this source the vertex gets: falling off to nothing at its range, weighted by
     *  facing, and none where a surface hides it. */
    private float levelFrom(float[] source) {
        float dx = source[0] - position.x;
        float dy = source[1] - position.y;
        float dz = source[2] - position.z;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // near is 1 at the source and falls to 0 at source[4], the range.
        float near = 1f - distance / source[4];
        if (near <= 0f) {
            return 0f;
        }

        // Faces turned from the source still get some of it; faces turned toward it, up to all.
        float facing = distance < 1e-4f ? 1f : (normal.x * dx + normal.y * dy + normal.z * dz) / distance;
        // Faces turned away by less than PAST still count as lit.
        if (facing <= -PAST || hidden(source, position, surfaces)) {
            return 0f;
        }
        // The near * (2 - near) term eases the falloff, and the facing weight runs from 0.45 up to
        // 1 at a facing of 0.55. With range 10 at distance 5, near 0.5 gives 0.75. With strength
        // 12 and facing 0.3, the level is 12 * 0.75 * 0.75 = 6.75, or 108 after scaling.
        return source[3] * near * (2f - near) * Math.min(1f, 0.45f + Math.max(0f, facing));
    }

    /** Whether a surface's plane lies between the source and the point, and the line between them
     *  crosses it inside the surface's bounds. */
    static boolean hidden(float[] source, Vector3f position, List<PlaceSurface> surfaces) {
        for (PlaceSurface surface : surfaces) {
            // Each surface is a horizontal rectangle at height(), spanning from() to to() in x and
            // in z, with z held as the vectors' y.
            float plane = surface.height();
            float fromLight = source[1] - plane;
            float fromVertex = position.y - plane;
            // Source and point must each be more than PAST from the plane and on opposite sides of
            // it, so points lying on the plane are never hidden by it.
            if (!(fromLight > PAST && fromVertex < -PAST || fromLight < -PAST && fromVertex > PAST)) {
                continue;
            }
            // Fraction of the way from source to point where the line meets the plane. The
            // opposite signs keep the divisor nonzero; a source 3 above with a point 1 below gives
            // 3 / 4 = 0.75.
            float t = fromLight / (fromLight - fromVertex);
            float x = source[0] + (position.x - source[0]) * t;
            float z = source[2] + (position.z - source[2]) * t;
            // Taking min and max lets from and to be any two opposite corners.
            if (x >= Math.min(surface.from().x(), surface.to().x())
                    && x <= Math.max(surface.from().x(), surface.to().x())
                    && z >= Math.min(surface.from().y(), surface.to().y())
                    && z <= Math.max(surface.from().y(), surface.to().y())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Builder-style vertices pass straight through without scene light.
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        delegate.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }
}

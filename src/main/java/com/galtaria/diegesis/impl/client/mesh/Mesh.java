/*
 * Holds a quad mesh as one flat float array, eight floats per vertex and four vertices per face,
 * and serves it three ways. intersect casts a ray against it, quads converts it to vanilla baked
 * quads for the item pipeline, and draw streams it to a vertex consumer under a pose. The face
 * loops step in blocks of STRIDE * 4, so the array length must be a multiple of 32 for them to
 * stay in bounds. Texture coordinates are stored in the unit range and mapped into a sprite's
 * atlas rectangle only when converting or drawing, so one mesh works with any sprite.
 */
package com.galtaria.diegesis.impl.client.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.api.scene.Box;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A mesh: a soup of quads kept as flat vertex data.
 *
 * <p>
 * Quads rather than triangles, so one mesh draws both as world geometry and
 * as a baked model on an item.
 *
 * <p>
 * Vertex layout, eight floats each:
 * {@code x, y, z, u, v, nx, ny, nz}, in sixteenths of a block, origin at the
 * model center, v already flipped for the sprite's top left origin.
 */
public final class Mesh
{
    /** Floats per vertex. */
    public static final int STRIDE = 8;

    /**
     * Stored as given, not copied, so whoever builds the array must not change it afterwards.
     */
    private final float[] vertices;
    private final Box bounds;

    /**
     * Package private so the parser in this package can pass bounds it gathered while filling the
     * array, skipping the scan that of performs.
     */
    Mesh(final float[] vertices, final Box bounds)
    {
        this.vertices = vertices;
        this.bounds = bounds;
    }

    /** Builds a mesh from a finished vertex array, taking its bounds. */
    public static Mesh of(final float[] vertices)
    {
        // Starting min at the largest float and max at its negative lets the first vertex set
        // both; with no vertices they would stay inverted, which is why the empty case below uses
        // a zero box instead.
        final Vector3f min = new Vector3f(Float.MAX_VALUE);
        final Vector3f max = new Vector3f(-Float.MAX_VALUE);
        final Vector3f at = new Vector3f();

        for (int i = 0; i < vertices.length; i += STRIDE)
        {
            at.set(vertices[i], vertices[i + 1], vertices[i + 2]);
            min.min(at);
            max.max(at);
        }

        return vertices.length == 0
            ? new Mesh(vertices, new Box(new Vector3f(), new Vector3f()))
            : new Mesh(vertices, new Box(min, max));
    }

    /** The mesh extent in sixteenths of a block, origin at the model center. */
    public Box bounds()
    {
        return bounds;
    }

    /** How many faces the mesh is made of. */
    public int faces()
    {
        // Four vertices of eight floats each make one face, so a 64-float array holds 2 faces.
        return vertices.length / STRIDE / 4;
    }

    /**
     * Where a ray starting at the model space point {@code origin}, heading in
     * the direction {@code direction}, first meets the surface.
     *
     * <p>
     * Möller-Trumbore over every triangle, two per quad, no acceleration
     * structure. Faces are two sided.
     *
     * @return the distance along the direction, or -1.
     */
    public float intersect(final Vector3f origin, final Vector3f direction)
    {
        float nearest = -1;

        // Each step covers 32 floats; the quad a, b, c, d splits along the diagonal a to c into
        // triangles a, b, c and a, c, d, so a triangle stored with its last corner repeated gives
        // one real triangle and one degenerate one that the determinant test rejects.
        for (int face = 0; face < vertices.length; face += STRIDE * 4)
        {
            nearest = closer(nearest, triangle(origin, direction, face, face + STRIDE, face + STRIDE * 2));
            nearest = closer(nearest, triangle(origin, direction, face, face + STRIDE * 2, face + STRIDE * 3));
        }

        return nearest;
    }

    /**
     * The nearer of two distances, -1 standing for none, never a hit behind the
     * origin.
     */
    private static float closer(final float nearest, final float distance)
    {
        // Negative distances, both the -1 miss value and hits behind the origin, never replace the
        // current answer; for example nearest -1 and distance 3 gives 3, then distance 5 keeps 3.
        return distance >= 0 && (nearest < 0 || distance < nearest) ? distance : nearest;
    }

    /** Möller-Trumbore for one triangle of this mesh, -1 when missed. */
    private float triangle(final Vector3f origin, final Vector3f direction, final int a, final int b, final int c)
    {
        // Edges from corner a; a, b and c are float offsets into the array, not vertex numbers.
        final float e1x = vertices[b] - vertices[a];
        final float e1y = vertices[b + 1] - vertices[a + 1];
        final float e1z = vertices[b + 2] - vertices[a + 2];
        final float e2x = vertices[c] - vertices[a];
        final float e2y = vertices[c + 1] - vertices[a + 1];
        final float e2z = vertices[c + 2] - vertices[a + 2];

        // a ray parallel to the triangle's plane misses
        final float px = direction.y * e2z - direction.z * e2y;
        final float py = direction.z * e2x - direction.x * e2z;
        final float pz = direction.x * e2y - direction.y * e2x;
        final float determinant = e1x * px + e1y * py + e1z * pz;
        // A determinant of either sign is accepted, which is what makes faces two sided; only
        // near-zero values, rays running edge on, are rejected.
        if (Math.abs(determinant) < 1E-9f)
        {
            return -1;
        }
        final float inverse = 1 / determinant;

        final float tx = origin.x - vertices[a];
        final float ty = origin.y - vertices[a + 1];
        final float tz = origin.z - vertices[a + 2];
        // u and v are the barycentric weights of b and c; a u outside 0 to 1, a negative v or u +
        // v above 1 puts the point outside the triangle.
        final float u = (tx * px + ty * py + tz * pz) * inverse;
        if (u < 0 || u > 1)
        {
            return -1;
        }

        final float qx = ty * e1z - tz * e1y;
        final float qy = tz * e1x - tx * e1z;
        final float qz = tx * e1y - ty * e1x;
        final float v = (direction.x * qx + direction.y * qy + direction.z * qz) * inverse;
        if (v < 0 || u + v > 1)
        {
            return -1;
        }

        // The distance is measured in multiples of direction's length, so with a direction of
        // length 2 a hit 4 units away returns 2; a negative result, a hit behind the origin, is
        // dropped by closer.
        return (e2x * qx + e2y * qy + e2z * qz) * inverse;
    }

    /**
     * The mesh as vanilla baked quads, one per face, for the item pipeline.
     *
     * @param sprite the sprite whose unit range the texture coordinates map to.
     * @return the quads, untinted.
     */
    public List<BakedQuad> quads(final TextureAtlasSprite sprite)
    {
        final List<BakedQuad> quads = new ArrayList<>(faces());

        for (int face = 0; face < vertices.length; face += STRIDE * 4)
        {
            // 32 ints per quad, eight per corner: position x, y, z, packed colour, u, v, slot six
            // left zero, and the packed normal.
            final int[] data = new int[32];
            float normalX = 0;
            float normalY = 0;
            float normalZ = 0;

            for (int corner = 0; corner < 4; corner++)
            {
                final int at = face + corner * STRIDE;
                final int base = corner * 8;

                // Sixteenths become block units, and x and z shift by half a block so the centred
                // model spans 0 to 1 in those axes; y is only scaled. For example x = 8 gives 1.0
                // and x = -8 gives 0.0.
                data[base] = Float.floatToRawIntBits(vertices[at] / 16 + 0.5f);
                data[base + 1] = Float.floatToRawIntBits(vertices[at + 1] / 16);
                data[base + 2] = Float.floatToRawIntBits(vertices[at + 2] / 16 + 0.5f);
                // Opaque white, so the quad's colour comes from the sprite alone.
                data[base + 3] = 0xFFFFFFFF;
                // A unit u of 0.5 lands halfway across the sprite's atlas span, u0 + 0.5 * (u1 -
                // u0); v maps the same way.
                data[base + 4] = Float.floatToRawIntBits(sprite.getU0() + vertices[at + 3] * (sprite.getU1() - sprite.getU0()));
                data[base + 5] = Float.floatToRawIntBits(sprite.getV0() + vertices[at + 4] * (sprite.getV1() - sprite.getV0()));
                data[base + 7] = packNormal(vertices[at + 5], vertices[at + 6], vertices[at + 7]);

                // The corner normals are summed, unnormalised, only to pick the axis direction
                // nearest to them for the quad.
                normalX += vertices[at + 5];
                normalY += vertices[at + 6];
                normalZ += vertices[at + 7];
            }

            // A tint index of -1 leaves the quad untinted, and true asks for shading.
            quads.add(new BakedQuad(data, -1, Direction.getNearest(normalX, normalY, normalZ), sprite, true));
        }

        // Returned as an unmodifiable list, so Shaped hands out quads its callers cannot change.
        return List.copyOf(quads);
    }

    /** A unit-length normal packed as three signed bytes, as the item path reads it. */
    private static int packNormal(final float x, final float y, final float z)
    {
        // Each component scales to -127..127 and keeps its low byte in two's complement, so -1
        // packs as 0x81 and 1 as 0x7F; the top byte stays zero.
        final int rx = Math.round(x * 127) & 0xFF;
        final int ry = Math.round(y * 127) & 0xFF;
        final int rz = Math.round(z * 127) & 0xFF;

        return rx | ry << 8 | rz << 16;
    }

    /**
     * Draws the mesh, each vertex transformed by the current pose.
     *
     * @param pose     the pose stack's current pose, its matrix and normal matrix.
     * @param consumer the consumer to emit into.
     * @param sprite   the sprite whose unit range the texture coordinates map to.
     * @param light    the packed light coordinates.
     */
    public void draw(final PoseStack.Pose pose, final VertexConsumer consumer, final TextureAtlasSprite sprite, final int light)
    {
        final Matrix4f matrix = pose.pose();
        final Matrix3f normalMatrix = pose.normal();
        final Vector4f point = new Vector4f();
        final Vector3f normal = new Vector3f();

        final float u0 = sprite.getU0();
        // The spans are computed once, so each vertex maps its unit uv with one multiply-add.
        final float uSpan = sprite.getU1() - u0;
        final float v0 = sprite.getV0();
        final float vSpan = sprite.getV1() - v0;

        for (int i = 0; i < vertices.length; i += STRIDE)
        {
            // A w of 1 lets the matrix's translation apply to positions; normals go through the
            // 3x3 normal matrix and are renormalised, since a scaling pose would otherwise change
            // their length.
            point.set(vertices[i], vertices[i + 1], vertices[i + 2], 1);
            matrix.transform(point);

            normal.set(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
            normalMatrix.transform(normal).normalize();

            // Vertices go out in array order, four per face, so the consumer must take quads for
            // them to assemble as stored; positions stay in sixteenths, so any scale to blocks
            // must come from the pose.
            consumer.addVertex(point.x(), point.y(), point.z(), 0xFFFFFFFF,
                               u0 + vertices[i + 3] * uSpan, v0 + vertices[i + 4] * vSpan,
                               OverlayTexture.NO_OVERLAY, light,
                               normal.x, normal.y, normal.z);
        }
    }
}

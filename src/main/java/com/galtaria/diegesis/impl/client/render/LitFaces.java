/*
 * Drops quads that face away from a light direction and forwards the rest unchanged. Vertices are
 * buffered until four have arrived, and the quad is passed on only if the four normals, each
 * dotted with the light vector, sum to a positive value. A builder-style vertex begun with
 * addVertex(x, y, z) stays pending, collecting setter values, until setNormal or the next vertex
 * completes it. Setter values persist, so a vertex that skips setColor reuses the last colour.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3fc;

/** Collects vertices into quads and passes on only those whose normals, summed, face the light. */
final class LitFaces implements VertexConsumer {

    /** x, y, z, u, v and the normal. */
    private static final int FLOATS = 8;

    private final VertexConsumer delegate;
    private final Vector3fc light;

    private final float[] vertices = new float[4 * FLOATS];
    /** Per vertex: colour, overlay, light. */
    private final int[] packed = new int[4 * 3];
    /**
     * Number of corners stored for the current quad, always 0 to 3 between calls.
     */
    private int count;

    /**
     * True while a builder-style vertex has its position but has not been stored yet.
     */
    private boolean pending;
    private float x;
    private float y;
    private float z;
    private int color = 0xFFFFFFFF;
    private float u;
    private float v;
    private int overlay;
    private int lightmap;

    LitFaces(VertexConsumer delegate, Vector3fc light) {
        this.delegate = delegate;
        this.light = light;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v,
                          int overlay, int light, float normalX, float normalY, float normalZ) {
        // A pending vertex is stored first, with an upward normal because none was given, so
        // vertex order is kept.
        finishPending(0, 1, 0);

        int at = count * FLOATS;
        vertices[at] = x;
        vertices[at + 1] = y;
        vertices[at + 2] = z;
        vertices[at + 3] = u;
        vertices[at + 4] = v;
        vertices[at + 5] = normalX;
        vertices[at + 6] = normalY;
        vertices[at + 7] = normalZ;
        packed[count * 3] = color;
        packed[count * 3 + 1] = overlay;
        packed[count * 3 + 2] = light;
        count++;

        if (count == 4) {
            // A partial quad stays buffered until its fourth vertex arrives.
            flush();
        }
    }

    private void flush() {
        // Reset before the facing test so that a dropped quad still frees the buffer for the next
        // one.
        count = 0;

        float facing = 0;
        for (int corner = 0; corner < 4; corner++) {
            int at = corner * FLOATS;
            facing += vertices[at + 5] * light.x() + vertices[at + 6] * light.y() + vertices[at + 7] * light.z();
        }
        // With light (0, 1, 0), a floor quad with normals (0, 1, 0) sums to 4 and passes. A
        // ceiling with (0, -1, 0) sums to -4 and an upright face sums to 0, and both are dropped.
        if (facing <= 0f) {
            return;
        }

        for (int corner = 0; corner < 4; corner++) {
            int at = corner * FLOATS;
            delegate.addVertex(vertices[at], vertices[at + 1], vertices[at + 2],
                               packed[corner * 3],
                               vertices[at + 3], vertices[at + 4],
                               packed[corner * 3 + 1], packed[corner * 3 + 2],
                               vertices[at + 5], vertices[at + 6], vertices[at + 7]);
        }
    }

    /** Completes a vertex begun through addVertex(x, y, z), with the given normal. */
    private void finishPending(float normalX, float normalY, float normalZ) {
        if (pending) {
            pending = false;
            // Re-enters the full addVertex, which stores the vertex and may flush the quad.
            addVertex(x, y, z, color, u, v, overlay, lightmap, normalX, normalY, normalZ);
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        finishPending(0, 1, 0);
        pending = true;
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Packs the channels as ARGB; a channel outside 0 to 255 spills into its neighbours.
        this.color = (alpha << 24) | (red << 16) | (green << 8) | blue;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        // Packs u into the low 16 bits and v into the high 16, the form the full addVertex takes
        // for overlay and light.
        this.overlay = (u & 0xFFFF) | (v << 16);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        this.lightmap = (u & 0xFFFF) | (v << 16);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        // Does nothing when no vertex is pending.
        finishPending(x, y, z);
        return this;
    }
}

/*
 * Wraps a vertex consumer and re-emits every four vertices as one quad, with negated normals and
 * reversed vertex order, so the quad's back is drawn as its front. Vertices arrive either through
 * one full addVertex call or through the builder calls. The builder calls stage position, color,
 * texture and packed values in shared arrays until setNormal closes the vertex and feeds it to the
 * full call. Nothing reaches the delegate until a fourth vertex lands, so callers must send whole
 * quads and, on the builder path, set the normal last for each vertex.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Turns a stream of quads around so their back is drawn as their front.
 *
 * <p>Vertices are gathered into quads, their normals negated, and each quad is passed on with its
 * vertices in reverse order, which flips its winding.
 */
final class BackFaceConsumer implements VertexConsumer {
    /**
     * Floats kept per vertex: position at 0 to 2, texture u and v at 3 and 4, and the negated
     * normal at 5 to 7.
     */
    private static final int FLOATS = 8;
    private final VertexConsumer delegate;
    private final float[][] quad = new float[4][FLOATS];
    /**
     * Per-vertex ints that pass through unchanged: color, overlay and light, in that order.
     */
    private final int[][] packed = new int[4][3];
    /**
     * Vertices buffered for the current quad, 0 to 3; it returns to 0 each time a quad is flushed.
     */
    private int count;
    private final float[] building = new float[FLOATS];
    /**
     * Staged color, overlay and light for the vertex being built. Color starts with every bit set,
     * which is opaque white if setColor is never called. These values are not reset between
     * vertices, so a field left unset keeps the previous vertex's value.
     */
    private final int[] buildingPacked = {-1, 0, 0};

    /// Wraps the buffer the face is actually drawn into.
    BackFaceConsumer(VertexConsumer delegate) {
        this.delegate = delegate;
    }

    /// Buffers one vertex, passing the quad on and reversed once all four have arrived.
    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay,
                          int light, float normalX, float normalY, float normalZ) {
        float[] vertex = quad[count];
        vertex[0] = x;
        vertex[1] = y;
        vertex[2] = z;
        vertex[3] = u;
        vertex[4] = v;
        // Negating the normal here makes it point out of the back face, which becomes the front
        // once the order is reversed.
        vertex[5] = -normalX;
        vertex[6] = -normalY;
        vertex[7] = -normalZ;
        packed[count][0] = color;
        packed[count][1] = overlay;
        packed[count][2] = light;
        // Returns until the quad is complete; a stream that stops partway leaves up to three
        // vertices held and unsent.
        if (++count < 4) {
            return;
        }
        count = 0;
        // Emitting 3, 2, 1, 0 instead of 0, 1, 2, 3 flips the winding, so back-face culling now
        // keeps the side that used to be hidden.
        for (int i = 3; i >= 0; i--) {
            float[] out = quad[i];
            delegate.addVertex(out[0], out[1], out[2], packed[i][0], out[3], out[4], packed[i][1],
                    packed[i][2], out[5], out[6], out[7]);
        }
    }

    /// Remembers the position until the normal completes the vertex.
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        building[0] = x;
        building[1] = y;
        building[2] = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Packs ARGB with alpha in the top byte, then red, green and blue; for example (255, 128,
        // 0, 255) gives 0xFFFF8000.
        buildingPacked[0] = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8
                | (blue & 0xFF);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        building[3] = u;
        building[4] = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        // Packs u into the low 16 bits and v into the high 16, the single int that the full
        // addVertex takes as overlay.
        buildingPacked[1] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        // Same packing as setUv1, stored as the light value.
        buildingPacked[2] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
        return this;
    }

    /// Closes the vertex: the normal is what arrives last, and with it the building vertex is
    /// handed to the quad machinery.
    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        // The normal is passed in un-negated because the full addVertex negates it, so the builder
        // path flips it exactly once.
        addVertex(building[0], building[1], building[2], buildingPacked[0], building[3], building[4],
                buildingPacked[1], buildingPacked[2], x, y, z);
        return this;
    }
}

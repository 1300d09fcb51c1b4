/*
 * Wraps a VertexConsumer and lowers each vertex's alpha, scaled by clarity, by how squarely its
 * surface faces the origin; everything else passes through unchanged. The full addVertex measures
 * that angle from the position and the normal. The builder path through setColor has no normal and
 * uses the face-on value instead.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Makes glass less opaque where it faces the viewer and keeps its full opacity as it turns
 *  edge-on. */
final class GlassConsumer implements VertexConsumer {

    private final VertexConsumer delegate;
    private final float clarity;    // 1 is clear, 0 opaque

    GlassConsumer(VertexConsumer delegate, float clarity) {
        this.delegate = delegate;
        this.clarity = clarity;
    }

    // How much of its opacity a point keeps: least when looked at face-on, all of it edge-on.
    private float keep(float x, float y, float z, float nx, float ny, float nz) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // Cosine of the angle between the normal and the line from the origin to the vertex,
        // assuming a unit normal; a vertex at the origin counts as face-on.
        float facing = length < 1e-5f ? 1f : Math.abs(x * nx + y * ny + z * nz) / length;
        float grazing = 1f - Math.min(1f, facing);
        // With clarity 0.8, face-on keeps 0.2 and edge-on keeps 1. A facing of 0.5 gives grazing
        // 0.5 and keeps 1 - 0.8 * 0.75 = 0.4.
        return 1f - clarity * (1f - grazing * grazing);
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v,
                          int overlay, int light, float nx, float ny, float nz) {
        // The alpha byte is read unsigned, and with clarity between 0 and 1 the result stays
        // within 0 to 255.
        int alpha = Math.round((color >>> 24) * keep(x, y, z, nx, ny, nz));
        delegate.addVertex(x, y, z, (alpha << 24) | (color & 0x00FFFFFF), u, v, overlay, light, nx, ny, nz);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        // Without the normal at hand, the face-on fraction is used.
        delegate.setColor(r, g, b, Math.round(a * (1f - clarity)));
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

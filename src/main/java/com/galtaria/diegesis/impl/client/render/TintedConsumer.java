/*
 * Wraps a VertexConsumer and multiplies each vertex's colour, alpha included, by a fixed ARGB
 * tint; everything else passes through unchanged. Both the full addVertex and the builder path
 * through setColor are tinted.
 */
package com.galtaria.diegesis.impl.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Multiplies every colour it is handed by one ARGB tint. */
public final class TintedConsumer implements VertexConsumer {

    private final VertexConsumer delegate;
    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    public TintedConsumer(VertexConsumer delegate, int argb) {
        this.delegate = delegate;
        this.alpha = argb >>> 24;
        this.red = argb >> 16 & 0xFF;
        this.green = argb >> 8 & 0xFF;
        this.blue = argb & 0xFF;
    }

    // A channel times a tint channel, both 0 to 255: 255 keeps it, 128 about halves it.
    private static int times(int channel, int tint) {
        return channel * tint / 255;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v,
                          int overlay, int light, float nx, float ny, float nz) {
        int tinted = times(color >>> 24, alpha) << 24 | times(color >> 16 & 0xFF, red) << 16
                | times(color >> 8 & 0xFF, green) << 8 | times(color & 0xFF, blue);
        delegate.addVertex(x, y, z, tinted, u, v, overlay, light, nx, ny, nz);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        delegate.setColor(times(r, red), times(g, green), times(b, blue), times(a, alpha));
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

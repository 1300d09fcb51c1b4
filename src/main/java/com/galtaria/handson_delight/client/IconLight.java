/*
 * Lights the items drawn on a recipe book's pages the way an inventory lights its icons. A flat
 * item is lit evenly from the front in an inventory, so every normal it sends is replaced by the
 * page's own front, taken from the page's normal matrix; its thin edges then shade like its face
 * and like the paper around it. Items whose models use block light keep their own normals, so a
 * block still shows its lit top and shaded sides.
 */
package com.galtaria.handson_delight.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/** Buffers that light a book's item icons as an inventory would. */
final class IconLight {
    private IconLight() {}

    /**
     * {@code buffers} unchanged for a block-lit model; otherwise buffers whose every normal is the
     * page's front, {@code facing} applied to +z.
     */
    static MultiBufferSource of(MultiBufferSource buffers, Matrix3f facing, boolean blockLight) {
        if (blockLight) return buffers;
        Vector3f front = facing.transform(new Vector3f(0, 0, 1)).normalize();
        return type -> new Front(buffers.getBuffer(type), front);
    }

    /** Passes every vertex on with the given normal in place of its own. */
    private static final class Front implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Vector3f front;

        private Front(VertexConsumer delegate, Vector3f front) {
            this.delegate = delegate;
            this.front = front;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float nx, float ny, float nz) {
            delegate.addVertex(x, y, z, color, u, v, overlay, light, front.x, front.y, front.z);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            delegate.setColor(r, g, b, a);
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
            delegate.setNormal(front.x, front.y, front.z);
            return this;
        }
    }
}

// Stand-in for Minecraft's VertexConsumer: only what this project calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Takes vertices: a position, then its attributes through the setters. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    default VertexConsumer setLight(int packed) {
        return setUv2(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packed) {
        return setUv1(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z) {
        Vector3f at = matrix.transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x, at.y, at.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int light, int overlay) {
        putBulkData(pose, quad, new float[]{1, 1, 1, 1}, red, green, blue, alpha,
                new int[]{light, light, light, light}, overlay, false);
    }

    /** Each of the quad's four vertices, posed, shaded by `brightness` and tinted. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
                             float blue, float alpha, int[] lights, int overlay, boolean readColor) {
        int[] data = quad.getVertices();
        int stride = data.length / 4;
        Vector3f normal = pose.normal().transform(new Vector3f(quad.getDirection().getStepX(),
                quad.getDirection().getStepY(), quad.getDirection().getStepZ()));
        for (int k = 0; k < 4; k++) {
            int at = k * stride;
            Vector4f p = pose.pose().transform(new Vector4f(Float.intBitsToFloat(data[at]),
                    Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]), 1));
            float r = red * brightness[k];
            float g = green * brightness[k];
            float b = blue * brightness[k];
            if (readColor) {
                int c = data[at + 3];
                r *= (c & 0xFF) / 255f;
                g *= (c >> 8 & 0xFF) / 255f;
                b *= (c >> 16 & 0xFF) / 255f;
            }
            int color = Math.round(alpha * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8
                    | Math.round(b * 255);
            addVertex(p.x, p.y, p.z, color, Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]),
                    overlay, lights[k], normal.x, normal.y, normal.z);
        }
    }
}

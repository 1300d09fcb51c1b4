/*
 * Keeps the latest captured frame's combined projection-view matrix and its inverse, so screen
 * code can convert between GUI pixels and world space outside the render pass. capture must run
 * before rayAt or toScreen give meaningful answers; until it does, both matrices are identity and
 * isValid reports false. rayAt unprojects a pixel into a world ray and toScreen projects a world
 * point back to a pixel. Both add or subtract the stored camera position because the matrices
 * leave out the camera translation.
 */
package com.galtaria.diegesis.impl.client.focus;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The last captured frame's matrices, reused to project from our own screens later: hit-test
 * on-screen groups from mouse events, and locate a group's anchor for UI to float on top of it.
 *
 * The view is relative to the camera, so world points are projected as (worldPos - cameraPos). All
 * results are in GUI-scaled pixels with a top-left origin, matching {@code mouseX/Y}.
 */
public final class Projector {
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final Matrix4f INVERSE = new Matrix4f();
    private static Vec3 camera = Vec3.ZERO;
    private static boolean valid;

    private Projector() {
    }

    public static void capture(Matrix4f projection, Matrix4f view, Vec3 cameraPos) {
        // Projection times view, so a camera-relative point is viewed first and then projected;
        // the inverse is computed once here rather than on every hit-test.
        projection.mul(view, VIEW_PROJECTION);
        VIEW_PROJECTION.invert(INVERSE);
        camera = cameraPos;
        valid = true;
    }

    public static boolean isValid() {
        return valid;
    }

    public static Vec3 camera() {
        return camera;
    }

    /** World-space ray through (guiX, guiY), starting on the near plane, with a normalised direction. */
    public static Ray rayAt(double guiX, double guiY) {
        Minecraft mc = Minecraft.getInstance();
        // Maps pixels to normalised device coordinates: x of 0 gives -1 and the full width gives
        // 1, and y is flipped so the top edge gives 1.
        float ndcX = (float) (2.0D * guiX / mc.getWindow().getGuiScaledWidth() - 1.0D);
        float ndcY = (float) (1.0D - 2.0D * guiY / mc.getWindow().getGuiScaledHeight());

        Vector4f near = INVERSE.transform(new Vector4f(ndcX, ndcY, -1.0F, 1.0F));
        Vector4f mid = INVERSE.transform(new Vector4f(ndcX, ndcY, 0.0F, 1.0F));
        // Dividing by w undoes the perspective. The near-plane point (depth -1) and the mid-depth
        // point (depth 0) both lie on this pixel's line of sight, so their difference is the ray
        // direction.
        Vector3f nearPoint = new Vector3f(near.x / near.w, near.y / near.w, near.z / near.w);
        Vector3f midPoint = new Vector3f(mid.x / mid.w, mid.y / mid.w, mid.z / mid.w);
        Vector3f direction = midPoint.sub(nearPoint).normalize();
        return new Ray(camera.add(nearPoint.x, nearPoint.y, nearPoint.z), direction);
    }

    /** Projects a world point to GUI-scaled pixels (top-left origin), or null if behind the camera. */
    public static Vector2f toScreen(Vec3 world) {
        Vector4f clip = VIEW_PROJECTION.transform(
                new Vector4f((float) (world.x - camera.x), (float) (world.y - camera.y),
                        (float) (world.z - camera.z), 1.0F));
        // A w at or near zero means the point is behind or level with the camera, where dividing
        // by w would mirror the point or blow up.
        if (clip.w <= 0.0001F) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        // Inverse of the mapping in rayAt, e.g. an NDC x of 0 lands at half the scaled width.
        float screenX = (clip.x / clip.w + 1.0F) * 0.5F * mc.getWindow().getGuiScaledWidth();
        float screenY = (1.0F - clip.y / clip.w) * 0.5F * mc.getWindow().getGuiScaledHeight();
        return new Vector2f(screenX, screenY);
    }

    public record Ray(Vec3 origin, Vector3f direction) {
    }
}

/*
 * Intersects a ray with a plane given by a point and a unit normal, and can clamp the hit into an
 * optional box. The constructor normalizes the normal and rejects a zero one, so intersect can
 * divide by dir·normal without rescaling.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * An infinite plane through @point with @normal, which a ray can be
 * intersected with. The hit is clamped onto @bounds when given.
 */
public record GrabPlane(Vector3fc point, Vector3fc normal, Optional<Box> bounds) {
    /**
     * With no normal given, the plane faces -Z.
     */
    public static final Codec<GrabPlane> CODEC = StrictCodecs.record(i -> i.group(
        StrictCodecs.VEC3.fieldOf("point").forGetter(p -> new Vector3f(p.point)),
        StrictCodecs.optional(StrictCodecs.VEC3, "normal", new Vector3f(0, 0, -1)).forGetter(p -> new Vector3f(p.normal)),
        StrictCodecs.optional(Box.CODEC, "bounds").forGetter(GrabPlane::bounds)
    ).apply(i, GrabPlane::new));

    public GrabPlane {
        point = new Vector3f(point);
        normal = new Vector3f(normal).normalize();
        // Normalizing a zero vector yields non-finite components, and this check catches that.
        if (!Float.isFinite(normal.x())) throw new IllegalArgumentException("A grab plane's normal must not be zero");
    }

    /**
     * @return the hit clamped onto @bounds, or null when the ray runs
     *         parallel to the plane or the plane lies behind the origin.
     */
    public Vector3f intersect(Vector3fc origin, Vector3fc dir) {
        float denom = dir.dot(normal);
        // A near-zero dot product means the ray runs almost parallel to the plane, so no hit is
        // reported.
        if (Math.abs(denom) < 1.0E-5F) return null;
        // t is the distance along dir in units of dir's length. With point (0,0,5), normal
        // (0,0,-1), origin at zero and dir (0,0,1), t = (-5)/(-1) = 5.
        float t = new Vector3f(point).sub(origin).dot(normal) / denom;
        // A negative t means the plane lies behind the origin.
        if (t < 0) return null;

        var hit = new Vector3f(dir).mul(t).add(origin);
        bounds.ifPresent(b -> {
            // Min and max are taken per axis, so the box corners may come in any order, and each
            // coordinate is clamped into that range.
            hit.x = Math.max(Math.min(b.from().x(), b.to().x()), Math.min(Math.max(b.from().x(), b.to().x()), hit.x));
            hit.y = Math.max(Math.min(b.from().y(), b.to().y()), Math.min(Math.max(b.from().y(), b.to().y()), hit.y));
            hit.z = Math.max(Math.min(b.from().z(), b.to().z()), Math.min(Math.max(b.from().z(), b.to().z()), hit.z));
        });
        return hit;
    }
}

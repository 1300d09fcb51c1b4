/*
 * Holds a position, a rotation in degrees and a scale as read-only vectors. Each vector is copied
 * on construction, so changing a vector after passing it in does not change the Transform.
 * MAP_CODEC reads and writes the three as optional keys, the with methods return new transforms,
 * and quaternion turns the degrees into a rotation.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A position, a rotation in degrees (applied in YXZ order) and a scale. A uniform scale is
 * written as a single number.
 */
public record Transform(Vector3fc pos, Vector3fc rotation, Vector3fc scale) {

    /**
     * Zero position and rotation with unit scale, the same values the codec uses as defaults.
     */
    public static final Transform IDENTITY = new Transform(new Vector3f(), new Vector3f(), new Vector3f(1.0f));

    /**
     * Decoding accepts either one number, with 2 becoming (2, 2, 2), or a full vector. Encoding
     * writes one number only when all three components are exactly equal, so (1, 1, 1) is written
     * as 1 and (1, 2, 1) as a vector.
     */
    private static final Codec<Vector3f> SCALE = Codec.either(Codec.FLOAT, StrictCodecs.VEC3).xmap(
            either -> either.map(Vector3f::new, v -> v),
            v -> v.x == v.y && v.y == v.z
                    ? Either.<Float, Vector3f>left(v.x)
                    : Either.<Float, Vector3f>right(v));

    /**
     * The getters copy into Vector3f because the vector codecs work with that type. Decoded
     * vectors are copied once more by the compact constructor.
     */
    public static final MapCodec<Transform> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            StrictCodecs.optional(StrictCodecs.VEC3, "pos", new Vector3f()).forGetter(t -> new Vector3f(t.pos)),
            StrictCodecs.optional(StrictCodecs.VEC3, "rotation", new Vector3f()).forGetter(t -> new Vector3f(t.rotation)),
            StrictCodecs.optional(SCALE, "scale", new Vector3f(1.0f)).forGetter(t -> new Vector3f(t.scale))
    ).apply(instance, Transform::new));

    public Transform {
        pos = new Vector3f(pos);
        rotation = new Vector3f(rotation);
        scale = new Vector3f(scale);
    }

    public static Transform at(float x, float y, float z) {
        return new Transform(new Vector3f(x, y, z), new Vector3f(), new Vector3f(1.0f));
    }

    public Transform withPos(Vector3fc newPos) {
        return new Transform(newPos, rotation, scale);
    }

    public Transform withRotation(float x, float y, float z) {
        return new Transform(pos, new Vector3f(x, y, z), scale);
    }

    public Transform withScale(float factor) {
        return new Transform(pos, rotation, new Vector3f(factor));
    }

    /**
     * Builds a fresh quaternion on each call. A caller that already holds a Quaternionf can pass
     * it to toQuaternion instead.
     */
    public Quaternionf quaternion() {
        return toQuaternion(rotation, new Quaternionf());
    }

    /** Writes the rotate-Y-then-X-then-Z quaternion for degrees into {@code dest}. */
    public static Quaternionf toQuaternion(Vector3fc degrees, Quaternionf dest) {
        // rotationYXZ takes radians in Y, X, Z order, so the degrees are converted and reordered.
        // For example, rotation (0, 90, 0) becomes a quarter turn about Y. The previous contents
        // of dest are replaced, not combined.
        return dest.rotationYXZ(
                (float) Math.toRadians(degrees.y()),
                (float) Math.toRadians(degrees.x()),
                (float) Math.toRadians(degrees.z())
        );
    }
}

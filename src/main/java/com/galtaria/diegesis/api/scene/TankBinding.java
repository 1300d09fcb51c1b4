/*
 * Holds the tank id and pour geometry for a node: the inner box, roundness, an optional spout, the
 * range, angle and height settings, and an optional opening. Vectors are copied on the way in and
 * exposed read-only as Vector3fc. CODEC converts between those and the mutable Vector3f that the
 * vector codec works with. mouth resolves the pour point and falls back to the inner box's top
 * center.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Binds a tank to a node, with the geometry used for pouring.
 *
 * @param tank            the tank this binding shows
 * @param inner           the tank's inner box
 * @param round           whether the tank is round
 * @param spout           where a stream leaves the tank (empty: none)
 * @param pourRange       the pour range (0.5 to 64)
 * @param pourAngle       the pour angle (0 to 135)
 * @param opening         the pour point; empty means the inner box's top center (see {@link #mouth()})
 * @param pourHeight      the pour height (0 to 32)
 */
public record TankBinding(String tank, Box inner, boolean round, Optional<Vector3fc> spout, float pourRange,
        float pourAngle, Optional<Vector3fc> opening, float pourHeight) {

    /** The default pour range. */
    public static final float DEFAULT_POUR_RANGE = 2.5f;

    /** The default pour angle. */
    public static final float DEFAULT_POUR_ANGLE = 100.0f;

    /** The default pour height. */
    public static final float DEFAULT_POUR_HEIGHT = 3.0f;

    /**
     * Encoding copies each present vector into a Vector3f for the vector codec, and decoding
     * widens the results back to Vector3fc. tank and inner are required, and the range codecs
     * reject values outside their bounds.
     */
    public static final Codec<TankBinding> CODEC = StrictCodecs.record(instance -> instance.group(
            Codec.STRING.fieldOf("tank").forGetter(TankBinding::tank),
            Box.CODEC.fieldOf("inner").forGetter(TankBinding::inner),
            StrictCodecs.optional(Codec.BOOL, "round", false).forGetter(TankBinding::round),
            StrictCodecs.optional(StrictCodecs.VEC3, "spout")
                    .forGetter(b -> b.spout.map(v -> new Vector3f(v))),
            StrictCodecs.optional(Codec.floatRange(0.5f, 64f), "pour_range", DEFAULT_POUR_RANGE)
                    .forGetter(TankBinding::pourRange),
            StrictCodecs.optional(Codec.floatRange(0f, 135f), "pour_angle", DEFAULT_POUR_ANGLE)
                    .forGetter(TankBinding::pourAngle),
            StrictCodecs.optional(StrictCodecs.VEC3, "opening")
                    .forGetter(b -> b.opening.map(v -> new Vector3f(v))),
            StrictCodecs.optional(Codec.floatRange(0f, 32f), "pour_height", DEFAULT_POUR_HEIGHT)
                    .forGetter(TankBinding::pourHeight)
    ).apply(instance, (tank, inner, round, spout, pourRange, pourAngle, opening, pourHeight) ->
            new TankBinding(tank, inner, round, spout.map(v -> (Vector3fc) v), pourRange, pourAngle,
                    opening.map(v -> (Vector3fc) v), pourHeight)));

    /**
     * Fills in the same defaults the codec uses, with no spout and no opening.
     */
    public static TankBinding of(String tank, Box inner) {
        return new TankBinding(tank, inner, false, Optional.empty(), DEFAULT_POUR_RANGE, DEFAULT_POUR_ANGLE,
                Optional.empty(), DEFAULT_POUR_HEIGHT);
    }

    /**
     * Because each present vector is copied, later changes to a Vector3f the caller passed in do
     * not reach this binding.
     */
    public TankBinding {
        spout = spout.map(v -> (Vector3fc) new Vector3f(v));
        opening = opening.map(v -> (Vector3fc) new Vector3f(v));
    }

    public TankBinding withSpout(float x, float y, float z) {
        // Keeps every other field, and the compact constructor copies the new spout as well.
        return new TankBinding(tank, inner, round, Optional.of(new Vector3f(x, y, z)), pourRange, pourAngle, opening, pourHeight);
    }

    /** A copy of the opening, or the inner box's top center when none is set. */
    public Vector3f mouth() {
        // Example: an inner box from (2, 0, 4) to (6, 8, 10) with no opening gives (4, 8, 7), the
        // x and z midpoints at the y of to. In both branches the caller gets a fresh vector it may
        // change.
        return opening.map(v -> new Vector3f(v)).orElseGet(() ->
                new Vector3f((inner.from().x() + inner.to().x()) / 2f, inner.to().y(),
                        (inner.from().z() + inner.to().z()) / 2f));
    }
}

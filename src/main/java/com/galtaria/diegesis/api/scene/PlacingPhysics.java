/*
 * Holds the tuning numbers for placed items along with their codec. DEFAULT is the fallback for
 * every optional key, so it must be initialized before CODEC and Hand's codec read its fields.
 * Eleven hand-related keys are read as one Hand value and unpacked into the flat components when
 * decoding. Each float key is checked only against its own floatRange, with no check across
 * fields.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Physics tuning for placed items. Every key is optional in the codec and falls back to
 * the matching value of {@link #DEFAULT}.
 */
public record PlacingPhysics(
        float gravity,
        float friction,
        boolean uprightFlat,
        float rock,
        float flatDepth,
        float hover,
        float carryLag,
        float reach,
        float climb,
        boolean swing,
        float swingAngle,
        float swingCalm,
        float hopTime,
        float toss,
        boolean handPushes,
        float handForce,
        float turnPower,
        FallOff fallOff,
        float maxSpeed,
        float bounce
) {

    /**
     * Written by lowercase name, so data uses "held" or "any"; ANY is the default.
     */
    public enum FallOff implements StringRepresentable {
        HELD,
        ANY;

        /**
         * fromEnum looks values up by getSerializedName, so decoding accepts exactly the lowercase
         * names.
         */
        public static final Codec<FallOff> CODEC = StringRepresentable.fromEnum(FallOff::values);

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the serialized names independent of the JVM's default locale.
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    /** Default tuning; also the codec's fallback values. */
    public static final PlacingPhysics DEFAULT = new PlacingPhysics(
            200.0f, 0.6f, true, 25.0f, 0.0f, 1.5f, 0.035f, 4.0f, 48.0f, true, 12.0f, 0.15f, 0.1f, 0.0f, false, 40000.0f, 1.5f, FallOff.ANY, 80.0f, 0.0f
    );

    /** Hand keys, grouped into one map codec. */
    private record Hand(
            float hover, float carryLag, float reach, float climb,
            boolean swing, float swingAngle, float swingCalm, float hopTime, float toss,
            boolean handPushes, float handForce
    ) {
        /**
         * Hand is first used inside CODEC's initializer, after DEFAULT is set, so DEFAULT's fields
         * are readable here. Every DEFAULT value falls inside its range, e.g. hand_force 40000
         * within 1000 to 10000000 and swing_calm 0.15 within 0.1 to 2.
         */
        static final MapCodec<Hand> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                StrictCodecs.optional(Codec.floatRange(0.0f, 8.0f), "hover", DEFAULT.hover).forGetter(Hand::hover),
                StrictCodecs.optional(Codec.floatRange(0.0f, 1.0f), "carry_lag", DEFAULT.carryLag).forGetter(Hand::carryLag),
                StrictCodecs.optional(Codec.floatRange(0.0f, 8.0f), "reach", DEFAULT.reach).forGetter(Hand::reach),
                StrictCodecs.optional(Codec.floatRange(1.0f, 1000.0f), "climb", DEFAULT.climb).forGetter(Hand::climb),
                StrictCodecs.optional(Codec.BOOL, "swing", DEFAULT.swing).forGetter(Hand::swing),
                StrictCodecs.optional(Codec.floatRange(0.0f, 60.0f), "swing_angle", DEFAULT.swingAngle).forGetter(Hand::swingAngle),
                StrictCodecs.optional(Codec.floatRange(0.1f, 2.0f), "swing_calm", DEFAULT.swingCalm).forGetter(Hand::swingCalm),
                StrictCodecs.optional(Codec.floatRange(0.0f, 0.5f), "hop_time", DEFAULT.hopTime).forGetter(Hand::hopTime),
                StrictCodecs.optional(Codec.floatRange(0.0f, 1.0f), "toss", DEFAULT.toss).forGetter(Hand::toss),
                StrictCodecs.optional(Codec.BOOL, "hand_pushes", DEFAULT.handPushes).forGetter(Hand::handPushes),
                StrictCodecs.optional(Codec.floatRange(1000.0f, 10000000.0f), "hand_force", DEFAULT.handForce).forGetter(Hand::handForce)
        ).apply(instance, Hand::new));
    }

    /**
     * Ten group entries, with Hand counting as one for its eleven keys. The lambda passes values
     * by position to the twenty-component constructor, so reordering components means changing
     * this argument list too. Encoding rebuilds a Hand from the flat fields.
     */
    public static final Codec<PlacingPhysics> CODEC = StrictCodecs.record(instance -> instance.group(
            StrictCodecs.optional(Codec.floatRange(1.0f, 4000.0f), "gravity", DEFAULT.gravity).forGetter(PlacingPhysics::gravity),
            StrictCodecs.optional(Codec.floatRange(0.0f, 1.0f), "friction", DEFAULT.friction).forGetter(PlacingPhysics::friction),
            StrictCodecs.optional(Codec.BOOL, "upright_flat", DEFAULT.uprightFlat).forGetter(PlacingPhysics::uprightFlat),
            StrictCodecs.optional(Codec.floatRange(0.0f, 45.0f), "rock", DEFAULT.rock).forGetter(PlacingPhysics::rock),
            StrictCodecs.optional(Codec.floatRange(0.0f, 2.0f), "flat_depth", DEFAULT.flatDepth).forGetter(PlacingPhysics::flatDepth),
            Hand.MAP_CODEC.forGetter(physics -> new Hand(
                    physics.hover, physics.carryLag, physics.reach, physics.climb,
                    physics.swing, physics.swingAngle, physics.swingCalm, physics.hopTime, physics.toss,
                    physics.handPushes, physics.handForce
            )),
            StrictCodecs.optional(Codec.floatRange(1.0f, 3.0f), "turn_power", DEFAULT.turnPower).forGetter(PlacingPhysics::turnPower),
            StrictCodecs.optional(FallOff.CODEC, "fall_off", DEFAULT.fallOff).forGetter(PlacingPhysics::fallOff),
            StrictCodecs.optional(Codec.floatRange(10.0f, 400.0f), "max_speed", DEFAULT.maxSpeed).forGetter(PlacingPhysics::maxSpeed),
            StrictCodecs.optional(Codec.floatRange(0.0f, 0.5f), "bounce", DEFAULT.bounce).forGetter(PlacingPhysics::bounce)
    ).apply(instance, (
            gravity, friction, uprightFlat, rock, flatDepth, hand, turnPower, fallOff, maxSpeed, bounce
    ) -> new PlacingPhysics(
            gravity, friction, uprightFlat, rock, flatDepth,
            hand.hover, hand.carryLag, hand.reach, hand.climb,
            hand.swing, hand.swingAngle, hand.swingCalm, hand.hopTime, hand.toss,
            hand.handPushes, hand.handForce, turnPower, fallOff, maxSpeed, bounce
    )));
}

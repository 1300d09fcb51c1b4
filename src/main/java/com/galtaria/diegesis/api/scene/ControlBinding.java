/*
 * Ties a node to a named control and turns the control's 0..1 value into a rotation or slide along
 * an axis. Each Type supplies a default axis and range, which fill in anything the data leaves
 * out. movement maps a value linearly from range[0] to range[1]. The constructor copies every
 * mutable input, so a binding never shares the enum's vectors or arrays.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import net.minecraft.util.StringRepresentable;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Binds a node to a named control, moving it along or around @axis
 * across @range as the control's value goes from 0 to 1.
 */
public record ControlBinding(
    String control,
    Type type,
    // Axis, range and pivot default to those of the type.
    Vector3fc axis,
    float[] range,          // The movement at values 0 and 1.
    boolean circular,
    Vector3fc pivot,
    Optional<Visual> base,
    float smoothing // seconds spent easing toward a new value, or 0 to snap.
) {
    /**
     * Twenty easing steps per second. The codec and of() both use this value when none is given.
     */
    public static final float DEFAULT_SMOOTHING = 0.05F;

    public ControlBinding {
        // The axis is copied before it is normalized, so the caller's vector and the enum's
        // default stay unchanged.
        axis = new Vector3f(axis).normalize();
        // Normalizing a zero axis gives NaN components.
        if (!Float.isFinite(axis.x())) throw new IllegalArgumentException("Control axis must not be zero");
        // Cloning keeps outside writes to the array from changing the binding's range.
        range = range.clone();
        pivot = new Vector3f(pivot);
    }

    /** A binding with the defaults of this {@link #type}. */
    public static ControlBinding of(String control, Type type) {
        // It is safe to pass the enum's shared axis and range here, because the constructor copies
        // both.
        return new ControlBinding(control, type, type.defaultAxis, type.defaultRange, true, new Vector3f(), Optional.empty(), DEFAULT_SMOOTHING);
    }

    /**
     * Returns a new binding rather than changing this one, as the record components are final.
     */
    public ControlBinding withBase(Visual base) {
        return new ControlBinding(control, type, axis, range, circular, pivot, Optional.of(base), smoothing);
    }
    public ControlBinding withSmoothing(float smoothing) {
        return new ControlBinding(control, type, axis, range, circular, pivot, base, smoothing);
    }

    // Each type has its own default axis and movement range.
    public enum Type implements StringRepresentable {
        /**
         * A button moves down by 0 to 1 unit along -Y.
         */
        BUTTON("button", new Vector3f(0, -1, 0), new float[] {0, 1}),
        TOGGLE("toggle", new Vector3f(1, 0, 0), new float[] { -25, 25 }),
        /**
         * The knob's range runs backward, so value 0.25 gives 135 + (-270 × 0.25) = 67.5 degrees,
         * and value 0.5 gives 0.
         */
        KNOB("knob", new Vector3f(0, 1, 0), new float[] { 135, -135 }),
        SLIDER("slider", new Vector3f(1, 0, 0), new float[] { 0, 8 });

        public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);
        private final String name;
        private final Vector3fc defaultAxis;
        private final float[] defaultRange;

        Type(String name, Vector3fc defaultAxis, float[] defaultRange) {
            this.name = name; this.defaultAxis = defaultAxis; this.defaultRange = defaultRange;
        }

        /** Whether the node turns rather than slides. */
        public boolean rotates() { return this == KNOB || this == TOGGLE; }

        @Override
        public String getSerializedName() { return name; }
    }

    /**
     * Encoding always writes axis and range, even when they equal the type's defaults. Decoding
     * fills a missing axis or range from the decoded type, so type has to be read first.
     */
    public static final Codec<ControlBinding> CODEC = StrictCodecs.record(i -> i.group(
        Codec.STRING.fieldOf("control").forGetter(ControlBinding::control),
        Type.CODEC.fieldOf("type").forGetter(ControlBinding::type),
        StrictCodecs.optional(StrictCodecs.VEC3, "axis").forGetter(b -> Optional.of(new Vector3f(b.axis))),
        StrictCodecs.optional(StrictCodecs.RANGE, "range").forGetter(b -> Optional.of(b.range)),
        StrictCodecs.optional(Codec.BOOL, "circular", true).forGetter(ControlBinding::circular),
        StrictCodecs.optional(StrictCodecs.VEC3, "pivot", new Vector3f()).forGetter(b -> new Vector3f(b.pivot)),
        StrictCodecs.optional(Visual.CODEC, "base").forGetter(ControlBinding::base),
        StrictCodecs.optional(Codec.floatRange(0, 10), "smoothing", DEFAULT_SMOOTHING).forGetter(ControlBinding::smoothing)
    ).apply(i, (control, type, axis, range, circular, pivot, base, smoothing) ->
        new ControlBinding(control, type,
            axis.orElseGet(() -> new Vector3f(type.defaultAxis)),
            range.orElseGet(type.defaultRange::clone),
            circular, pivot, base, smoothing)));

    /**
     * Maps a control value in 0..1 linearly onto the movement range.
     */
    public float movement(float value) { return range[0] + (range[1] - range[0]) * value; }
}

/*
 * Defines one control's value range and snapping and keeps incoming values inside it. The
 * factories build the common shapes, and sanitize, fraction and valueAt convert between raw
 * values, positions along the range and snapped values.
 */
package com.galtaria.diegesis.api.state;

import net.minecraft.util.Mth;

/**
 * The shape of one control: a scalar with a range. A button carries no value, only the press.
 */
public record ControlSpec(boolean isButton, float min, float max, int steps, float initial, boolean isLocked) {

    public ControlSpec {
        // Written as a negated max >= min so that a NaN bound also fails, since every comparison
        // with NaN is false; equal bounds pass, as in button().
        if (!(max >= min) || steps < 0) {
            throw new IllegalArgumentException("Bad control range " + min + ".." + max + " / " + steps);
        }
    }

    public static ControlSpec range(float min, float max, float initial) {
        return new ControlSpec(false, min, max, 0, initial, false);
    }

    /** A control that snaps to `steps` even intervals across its range. */
    public static ControlSpec stepped(float min, float max, int steps, float initial) {
        return new ControlSpec(false, min, max, steps, initial, false);
    }

    public static ControlSpec toggle(boolean initiallyOn) {
        // One step over 0..1, so sanitize snaps any value to 0 or 1; for example, 0.6 rounds to 1.
        return new ControlSpec(false, 0f, 1f, 1, initiallyOn ? 1f : 0f, false);
    }

    public static ControlSpec button() {
        return new ControlSpec(true, 0f, 0f, 0, 0f, false);
    }

    /** The same control, locked. */
    public ControlSpec locked() {
        return new ControlSpec(isButton, min, max, steps, initial, true);
    }

    /** Clamp an incoming value to the control's range, snapping to its steps; non-finite values give the initial value. */
    public float sanitize(float value) {
        if (!Float.isFinite(value)) {
            return initial;
        }
        float clamped = Mth.clamp(value, min, max);
        if (steps > 0 && max > min) {
            float stepSize = (max - min) / steps;
            // Rounds to the nearest step: for 0..10 with 4 steps the step is 2.5, and 6 becomes 0
            // + round(2.4) * 2.5 = 5.
            clamped = min + Math.round((clamped - min) / stepSize) * stepSize;
        }
        return clamped;
    }

    /** 0..1 position of a value along the range. */
    public float fraction(float value) {
        // A zero-width range, such as a button's, gives 0 instead of dividing by zero.
        return max > min ? Mth.clamp((value - min) / (max - min), 0f, 1f) : 0f;
    }

    /** The value a 0..1 position along the range holds. */
    public float valueAt(float fraction) {
        // The result passes through sanitize, so clamping and steps apply; a fraction above 1
        // gives max.
        return sanitize(min + (max - min) * fraction);
    }
}

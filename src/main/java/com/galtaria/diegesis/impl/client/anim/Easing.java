/*
 * Maps a progress value, clamped to 0..1, onto eased progress. Cubic in-out and cubic out are
 * computed directly. `flight` evaluates a cubic Bézier with fixed control points by first solving
 * for the curve parameter with bisection. `flightInverse` runs that curve backwards, and
 * `approach` gives framerate-independent exponential convergence.
 */
package com.galtaria.diegesis.impl.client.anim;

import net.minecraft.util.Mth;

/**
 * Easing curves for tweens.
 */
public final class Easing {

    private Easing() {
    }

    /** The standard cubic in-out: quick at the middle, gentle at the ends. */
    public static float inOutCubic(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        // Symmetric about t = 0.5. For example, t = 0.25 gives 0.0625 and t = 0.75 gives 0.9375.
        return t < 0.5F ? 4.0F * t * t * t : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 3.0) / 2.0F;
    }

    /** The standard cubic out: quickest at the start - a decelerated landing. */
    public static float outCubic(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    /** CSS {@code cubic-bezier(.25, 0.1, .25, 1)}. */
    private static final float FLIGHT_X1 = 0.25F;
    private static final float FLIGHT_Y1 = 0.1F;
    private static final float FLIGHT_X2 = 0.25F;
    private static final float FLIGHT_Y2 = 1.0F;

    public static float flight(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        // Finds the parameter s at which the x curve equals t, then returns the y curve at that s.
        // `flightInverse` swaps the axes to turn an eased value back into time.
        float s = bezierParameter(t, FLIGHT_X1, FLIGHT_X2);
        return bezier(s, FLIGHT_Y1, FLIGHT_Y2);
    }

    public static float flightInverse(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        float s = bezierParameter(value, FLIGHT_Y1, FLIGHT_Y2);
        return bezier(s, FLIGHT_X1, FLIGHT_X2);
    }

    private static float bezier(float s, float p1, float p2) {
        float inv = 1.0F - s;
        // Cubic Bézier on one axis with endpoints fixed at 0 and 1, where `p1` and `p2` are the
        // inner control values.
        return 3.0F * inv * inv * s * p1 + 3.0F * inv * s * s * p2 + s * s * s;
    }

    /** Finds the curve parameter for {@code value} by bisection. */
    private static float bezierParameter(float value, float p1, float p2) {
        float low = 0.0F;
        float high = 1.0F;
        // Twenty-four halvings shrink the interval to 2^-24, about float precision. Bisection
        // relies on the curve never decreasing on that axis, which holds for these control points.
        for (int i = 0; i < 24; i++) {
            float mid = (low + high) * 0.5F;
            if (bezier(mid, p1, p2) < value) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) * 0.5F;
    }

    /**
     * Exponential convergence towards {@code target}: closes half the remaining
     * distance every {@code halfLife} seconds, independent of framerate, unlike
     * {@code current += (target - current) * k}.
     */
    public static float approach(float current, float target, float halfLife, float dt) {
        if (halfLife <= 0.0F) {
            return target;
        }
        // Example: with `halfLife` 0.2, one step of dt 0.2 from 0 towards 10 gives 5. Two steps of
        // 0.1 reach the same 5, via 2.93 after the first step.
        float k = (float) Math.pow(0.5, dt / halfLife);
        return target + (current - target) * k;
    }
}

/*
 * Moves a vector from its present value to a target over a set time with `inOutCubic` easing,
 * optionally lifted by a sine arc. `start` always begins from the current vector, so restarting
 * mid-flight continues from where the vector is. `update` advances by dt and returns the internal
 * vector.
 */
package com.galtaria.diegesis.impl.client.anim;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A simple eased tween between two {@link Vector3f} positions.
 */
public final class Tween {

    private final Vector3f from = new Vector3f();
    private final Vector3f to = new Vector3f();
    private final Vector3f current = new Vector3f();
    private float elapsed;
    private float duration;
    private float arc;

    public Tween(float x, float y, float z) {
        from.set(x, y, z);
        to.set(x, y, z);
        current.set(x, y, z);
    }

    public void start(float x, float y, float z, float seconds) {
        start(x, y, z, seconds, 0.0F);
    }

    /** Starts and adds a sine-shaped vertical arc of {@code height} blocks. */
    public void start(float x, float y, float z, float seconds, float height) {
        this.arc = height;
        from.set(this.current);
        to.set(x, y, z);
        elapsed = 0.0F;
        // A zero or negative time jumps straight to the target. `isRunning` is then false, because
        // an `elapsed` of 0 is not below a duration of 0.
        duration = Math.max(seconds, 0.0F);
        if (duration == 0.0F) {
            current.set(to);
        }
    }

    public boolean isRunning() {
        return elapsed < duration;
    }

    public Vector3fc update(float dt) {
        if (elapsed < duration) {
            elapsed = Math.min(elapsed + dt, duration);
            float t = Easing.inOutCubic(elapsed / duration);
            from.lerp(to, t, current);
            // The arc is zero at both ends and peaks at half time. For example, a height of 1 adds
            // one block there. It does not accumulate, because `lerp` rewrites `current` first.
            current.y += arc * (float) Math.sin(Math.PI * elapsed / duration);
        }
        return current;
    }

    public Vector3fc value() {
        return current;
    }

    public boolean isMoving() {
        return elapsed < duration;
    }
}

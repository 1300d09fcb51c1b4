/*
 * Holds a vector value and velocity that `update` moves towards a target each frame using the
 * exact critically damped solution for the elapsed time. `snap` jumps to a position and zeroes the
 * velocity. `value` and `velocity` expose the internal vectors as read-only views, so they change
 * on later updates. `scratch` is reused to avoid allocating during updates.
 */
package com.galtaria.diegesis.impl.client.anim;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A critically damped spring that chases a target vector.
 */
public final class Spring {

    private final Vector3f value = new Vector3f();
    private final Vector3f velocity = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    private float halfLife;

    public Spring(float halfLife) {
        this.halfLife = halfLife;
    }

    public void setHalfLife(float halfLife) {
        this.halfLife = halfLife;
    }

    public void snap(Vector3fc to) {
        value.set(to);
        velocity.zero();
    }

    /**
     * Moves towards {@code target} using the critically damped spring closed
     * form, so large frame-time outliers stay stable.
     */
    public Vector3fc update(Vector3fc target, float dt) {
        if (dt <= 0.0F) {
            return value;
        }
        // `y` is the damping rate, 2·ln2 / halfLife. The floor on `halfLife` avoids dividing by
        // zero. For example, a half-life of 0.5 gives `y` ≈ 2.77.
        float y = (float) (2.0 * Math.log(2.0) / Math.max(halfLife, 0.0001F));
        float decay = (float) Math.exp(-y * dt);
        // `j0` aliases `scratch` rather than `value`, so `value` can be overwritten below while
        // `j0` still holds the old offset.
        Vector3f j0 = scratch.set(value).sub(target);
        float j1x = velocity.x + j0.x * y;
        float j1y = velocity.y + j0.y * y;
        float j1z = velocity.z + j0.z * y;
        value.set(
                decay * (j0.x + j1x * dt) + target.x(),
                decay * (j0.y + j1y * dt) + target.y(),
                decay * (j0.z + j1z * dt) + target.z());
        // The arguments read the old velocity before `set` overwrites it.
        velocity.set(
                decay * (velocity.x - j1x * y * dt),
                decay * (velocity.y - j1y * y * dt),
                decay * (velocity.z - j1z * y * dt));
        return value;
    }

    public Vector3fc value() {
        return value;
    }

    public Vector3fc velocity() {
        return velocity;
    }
}

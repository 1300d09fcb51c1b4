/*
 * A camera pose as an immutable record, used for a rig's inventory and seat shots. Position and
 * target are required in data. fov is optional, must lie in 0–170 and defaults to 0, which keeps
 * the default field of view.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A camera pose: position, target and field of view, used by {@link CameraRig} for its
 * inventory and seat shots.
 */
public record CameraShot(Vector3fc position, Vector3fc target, float fov) {
    public static final Codec<CameraShot> CODEC = StrictCodecs.record(i -> i.group(
            StrictCodecs.VEC3.fieldOf("position").forGetter(s -> new Vector3f(s.position)),
            StrictCodecs.VEC3.fieldOf("target").forGetter(s -> new Vector3f(s.target)),
            StrictCodecs.optional(Codec.floatRange(0.0f, 170.0f), "fov", 0.0f)
                    .forGetter(CameraShot::fov)
    ).apply(i, CameraShot::new));

    /**
     * Copies both vectors so the shot owns them. The codec's getters copy them again when
     * encoding.
     */
    public CameraShot {
        position = new Vector3f(position);
        target = new Vector3f(target);
    }
}

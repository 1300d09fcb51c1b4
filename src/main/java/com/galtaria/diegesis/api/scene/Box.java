/*
 * An axis-aligned box in pixels, given by two corners. CODEC reads and writes it as
 * {"from": [x, y, z], "to": [x, y, z]}, both corners required.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import org.joml.Vector3f;

/**
 * A box between the corners @from and @to.
 */
public record Box(Vector3f from, Vector3f to) {
    public static final Codec<Box> CODEC = StrictCodecs.record(i -> i.group(
        StrictCodecs.VEC3.fieldOf("from").forGetter(Box::from),
        StrictCodecs.VEC3.fieldOf("to").forGetter(Box::to)
    ).apply(i, Box::new));

    /** This box grown by @amount on every side. */
    public Box inflate(float amount) {
        return new Box(new Vector3f(from).sub(amount, amount, amount), new Vector3f(to).add(amount, amount, amount));
    }
}

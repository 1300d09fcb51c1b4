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
}

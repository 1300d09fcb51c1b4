/*
 * Light emitter settings: level 0 to 15, radius, colour, flicker amount and a position offset.
 * CODEC makes every key optional with defaults, and of() builds a light with the same default
 * colour and flicker and a zero offset.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Light emitter settings with a position offset.
 */
public record LightDefinition(int level, float radius, int color, float flicker, Vector3fc offset) {
    public static final Codec<LightDefinition> CODEC = StrictCodecs.record(instance -> instance.group(
        StrictCodecs.optional(Codec.intRange(0, 15), "level", 14).forGetter(LightDefinition::level),
        StrictCodecs.optional(Codec.floatRange(1F, 256F), "radius", 16F).forGetter(LightDefinition::radius),
        StrictCodecs.optional(Visual.COLOR, "color", 0x80FFD9A0).forGetter(LightDefinition::color),
        StrictCodecs.optional(Codec.floatRange(0F, 1F), "flicker", 0.12F).forGetter(LightDefinition::flicker),
        StrictCodecs.optional(StrictCodecs.VEC3, "offset", new Vector3f()).forGetter(l -> new Vector3f(l.offset))
    ).apply(instance, LightDefinition::new));

    /**
     * Copies offset so the caller's vector cannot change this record afterwards.
     */
    public LightDefinition {
        offset = new Vector3f(offset);
    }

    /**
     * Repeats the codec's default colour and flicker, so keep the two in step. level and radius
     * are not range-checked here.
     */
    public static LightDefinition of(int level, float radius) {
        return new LightDefinition(level, radius, 0x80FFD9A0, 0.12F, new Vector3f());
    }
}

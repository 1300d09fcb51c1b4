/*
 * Describes a particle emitter with a rate, position, velocity, spread, optional tint, scale and
 * flags, and reads and writes it with a codec. The constructor copies both vectors, and the
 * codec's getters copy them again on encode, so no caller can change a definition's vectors
 * through a shared reference.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A continuous spawn of some particle, identified by @particle,
 * at @offset with @velocity and @spread.
 */
public record EmitterDefinition(
    ResourceLocation particle,
    float rate,             // particles per second.
    Vector3fc offset,
    Vector3fc velocity,
    float spread,
    // Optional override of the particle's tint.
    Optional<Integer> color,
    boolean enabled,
    float scale,
    boolean inLiquid
) {
    public EmitterDefinition {
        // These copies are what keep a definition fixed after it is built.
        offset = new Vector3f(offset);
        velocity = new Vector3f(velocity);
    }

    /**
     * A missing rate means 4 per second and spread defaults to 0.5. Rate 0 is accepted, and both
     * offset and velocity default to the zero vector.
     */
    public static final Codec<EmitterDefinition> CODEC = StrictCodecs.record(i -> i.group(
        ResourceLocation.CODEC.fieldOf("particle").forGetter(EmitterDefinition::particle),
        StrictCodecs.optional(Codec.floatRange(0, 200), "rate", 4F).forGetter(EmitterDefinition::rate),
        StrictCodecs.optional(StrictCodecs.VEC3, "offset", new Vector3f()).forGetter(e -> new Vector3f(e.offset)),
        StrictCodecs.optional(StrictCodecs.VEC3, "velocity", new Vector3f()).forGetter(e -> new Vector3f(e.velocity)),
        StrictCodecs.optional(Codec.floatRange(0, 64), "spread", 0.5F).forGetter(EmitterDefinition::spread),
        StrictCodecs.optional(Visual.COLOR, "color").forGetter(EmitterDefinition::color),
        StrictCodecs.optional(Codec.BOOL, "enabled", true).forGetter(EmitterDefinition::enabled),
        // Scale must be positive, and is capped at 20.
        StrictCodecs.optional(Codec.floatRange(0.05F, 20), "scale", 1F).forGetter(EmitterDefinition::scale),
        StrictCodecs.optional(Codec.BOOL, "in_liquid", false).forGetter(EmitterDefinition::inLiquid)
    ).apply(i, EmitterDefinition::new));
}

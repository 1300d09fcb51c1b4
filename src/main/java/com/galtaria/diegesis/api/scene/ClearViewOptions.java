/*
 * Holds the settings for clearing entities, particles and blocks from the line of sight, with a
 * codec that fills every missing field from DEFAULT. Only one component can change after
 * construction, through withBlocks, which returns a new instance.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

/**
 * Options for clearing a gap of entities, particles and blocks around the
 * line of sight, within @radius and softened over @soft.
 */
public record ClearViewOptions(boolean entities, boolean particles, float radius, float soft, boolean blocks) {
    /**
     * The default clears all three kinds within 16 units and softens the edge over 12.
     */
    public static final ClearViewOptions DEFAULT = new ClearViewOptions(true, true, 16, 12, true);
    /** Turns it off entirely. */
    public static final ClearViewOptions OFF = new ClearViewOptions(false, false, 0, 1, false);

    /**
     * Without a blocks flag, blocks takes DEFAULT's value, which is true.
     */
    public ClearViewOptions(boolean entities, boolean particles, float radius, float soft) {
        this(entities, particles, radius, soft, DEFAULT.blocks);
    }
    public ClearViewOptions withBlocks(boolean blocks) {
        return new ClearViewOptions(entities, particles, radius, soft, blocks);
    }

    /**
     * Radius may be 0, but soft must be at least 1, so a decoded value always has a nonzero
     * softening width.
     */
    public static final Codec<ClearViewOptions> CODEC = StrictCodecs.record(i -> i.group(
        StrictCodecs.optional(Codec.BOOL, "entities", DEFAULT.entities).forGetter(ClearViewOptions::entities),
        StrictCodecs.optional(Codec.BOOL, "particles", DEFAULT.particles).forGetter(ClearViewOptions::particles),
        StrictCodecs.optional(Codec.floatRange(0, 256), "radius", DEFAULT.radius).forGetter(ClearViewOptions::radius),
        StrictCodecs.optional(Codec.floatRange(1, 256), "soft", DEFAULT.soft).forGetter(ClearViewOptions::soft),
        StrictCodecs.optional(Codec.BOOL, "blocks", DEFAULT.blocks).forGetter(ClearViewOptions::blocks)
    ).apply(i, ClearViewOptions::new));
}

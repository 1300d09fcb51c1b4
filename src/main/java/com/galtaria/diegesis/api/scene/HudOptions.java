/*
 * Sets whether the HUD slides in and how long it eases, with a codec that takes missing fields
 * from DEFAULT.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

/**
 * Whether the HUD slides in, and over how long.
 */
public record HudOptions(
    boolean slide,      // Slide in, or appear at once.
    float seconds       // Length spent easing in.
) {
    /**
     * Slides in over 0.3 seconds.
     */
    public static final HudOptions DEFAULT = new HudOptions(true, 0.3F);
    /** No slide, with the default time kept. */
    public static final HudOptions INSTANT = new HudOptions(false, DEFAULT.seconds);

    /**
     * The easing time must fall between 0.05 and 3 seconds.
     */
    public static final Codec<HudOptions> CODEC = StrictCodecs.record(i -> i.group(
        StrictCodecs.optional(Codec.BOOL, "slide", DEFAULT.slide).forGetter(HudOptions::slide),
        StrictCodecs.optional(Codec.floatRange(0.05F, 3), "seconds", DEFAULT.seconds).forGetter(HudOptions::seconds)
    ).apply(i, HudOptions::new));
}

/*
 * Holds the timing and feedback settings for the gain notification. The codec takes every missing
 * field from DEFAULT, and OFF differs from DEFAULT only in enabled.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

/**
 * Options for the gain notification: its animation @time, how long it
 * holds, and whether it plays a sound and shows a count.
 */
public record GainOptions(
    boolean enabled,
    float time,
    float hold,
    boolean sound,
    boolean count
) {
    /**
     * By default the notification animates for 0.45 seconds, then holds for 1.6 seconds.
     */
    public static final GainOptions DEFAULT = new GainOptions(true, 0.45F, 1.6F, true, true);
    /** Disabled, with the other settings kept at their defaults. */
    public static final GainOptions OFF = new GainOptions(false, DEFAULT.time, DEFAULT.hold, DEFAULT.sound, DEFAULT.count);

    /**
     * Time must lie between 0.05 and 3 seconds, while hold may be 0, which means no hold at all.
     */
    public static final Codec<GainOptions> CODEC = StrictCodecs.record(i -> i.group(
        StrictCodecs.optional(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(GainOptions::enabled),
        StrictCodecs.optional(Codec.floatRange(0.05F, 3), "time", DEFAULT.time).forGetter(GainOptions::time),
        StrictCodecs.optional(Codec.floatRange(0, 10), "hold", DEFAULT.hold).forGetter(GainOptions::hold),
        StrictCodecs.optional(Codec.BOOL, "sound", DEFAULT.sound).forGetter(GainOptions::sound),
        StrictCodecs.optional(Codec.BOOL, "count", DEFAULT.count).forGetter(GainOptions::count)
    ).apply(i, GainOptions::new));
}

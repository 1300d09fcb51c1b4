/*
 * Immutable settings for stepping the camera to neighboring shots, with a strict codec in which
 * every field is optional. DEFAULT supplies the fallback for each absent field. NONE is DEFAULT
 * with only enabled switched off, and the seven-argument constructor fills keys with true.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

/**
 * Settings for the neighboring camera shots around a station: how far they reach
 * ({@code range}), the edge {@code zone} and {@code delay} that step to them, the
 * transition {@code time}, the hint and its color, and whether keys step between them.
 */
public record CameraNeighbors(boolean enabled, int range, float zone, float delay, float time,
                               boolean hint, int hintColor, boolean keys) {
    /**
     * Each value lies inside the codec's range: range 3 in 1–8, zone 0.03 in 0.005–0.3, delay 0.3
     * in 0–2 and time 0.45 in 0.05–5. DEFAULT therefore encodes and decodes unchanged.
     */
    public static final CameraNeighbors DEFAULT = new CameraNeighbors(
            true, 3, 0.03f, 0.3f, 0.45f, true, CameraGlance.DEFAULT_HINT_COLOR, true);
    /**
     * Copies every other field from DEFAULT, so NONE differs from DEFAULT only in enabled.
     */
    public static final CameraNeighbors NONE = new CameraNeighbors(
            false, DEFAULT.range, DEFAULT.zone, DEFAULT.delay, DEFAULT.time, DEFAULT.hint,
            DEFAULT.hintColor, DEFAULT.keys);

    // Keys default to on.
    public CameraNeighbors(boolean enabled, int range, float zone, float delay, float time,
                           boolean hint, int hintColor) {
        this(enabled, range, zone, delay, time, hint, hintColor, true);
    }

    /**
     * These ranges are narrower than a glance's: zone stops at 0.3 rather than 0.5, and time must
     * be at least 0.05, where a glance allows 0. A range of 0 fails decoding.
     */
    public static final Codec<CameraNeighbors> CODEC = StrictCodecs.record(i -> i.group(
            StrictCodecs.optional(Codec.BOOL, "enabled", DEFAULT.enabled)
                    .forGetter(CameraNeighbors::enabled),
            StrictCodecs.optional(Codec.intRange(1, 8), "range", DEFAULT.range)
                    .forGetter(CameraNeighbors::range),
            StrictCodecs.optional(Codec.floatRange(0.005f, 0.3f), "zone", DEFAULT.zone)
                    .forGetter(CameraNeighbors::zone),
            StrictCodecs.optional(Codec.floatRange(0.0f, 2.0f), "delay", DEFAULT.delay)
                    .forGetter(CameraNeighbors::delay),
            StrictCodecs.optional(Codec.floatRange(0.05f, 5.0f), "time", DEFAULT.time)
                    .forGetter(CameraNeighbors::time),
            StrictCodecs.optional(Codec.BOOL, "hint", DEFAULT.hint)
                    .forGetter(CameraNeighbors::hint),
            StrictCodecs.optional(Visual.COLOR, "hint_color", DEFAULT.hintColor)
                    .forGetter(CameraNeighbors::hintColor),
            StrictCodecs.optional(Codec.BOOL, "keys", DEFAULT.keys)
                    .forGetter(CameraNeighbors::keys)
    ).apply(i, CameraNeighbors::new));
}

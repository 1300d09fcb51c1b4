/*
 * One codec maps five optional keys straight onto the components in declaration order, with no
 * grouping and no validation step.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

/**
 * Visual options for pouring: hints, meter and stream. Every key is optional in the codec
 * and falls back to the matching value of {@link #DEFAULT}.
 */
public record PourOptions(boolean hints, int hintColor, boolean meter, boolean stream, float streamWidth) {

    /**
     * Must stay above CODEC, whose initializer reads these fields; declared later, DEFAULT would
     * still be null there.
     */
    public static final PourOptions DEFAULT = new PourOptions(true, 0x40FFFFFF, true, true, 1.4f);
    /**
     * A stream_width outside 0.05 to 8 fails decoding; the other keys need only the right type.
     */
    public static final Codec<PourOptions> CODEC = StrictCodecs.record(instance -> instance.group(
            StrictCodecs.optional(Codec.BOOL, "hints", PourOptions.DEFAULT.hints).forGetter(PourOptions::hints),
            StrictCodecs.optional(Visual.COLOR, "hint_color", PourOptions.DEFAULT.hintColor).forGetter(PourOptions::hintColor),
            StrictCodecs.optional(Codec.BOOL, "meter", PourOptions.DEFAULT.meter).forGetter(PourOptions::meter),
            StrictCodecs.optional(Codec.BOOL, "stream", PourOptions.DEFAULT.stream).forGetter(PourOptions::stream),
            StrictCodecs.optional(Codec.floatRange(0.05f, 8.0f), "stream_width", PourOptions.DEFAULT.streamWidth).forGetter(PourOptions::streamWidth)
    ).apply(instance, PourOptions::new));
}

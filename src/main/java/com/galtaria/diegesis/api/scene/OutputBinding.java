/*
 * Names the output a node shows and how its item is drawn. Decoding requires "output" and fills
 * display, size and count facing with FLOATING, 8 and UP when absent; the shorter constructor and
 * of fill the same defaults in code.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

/**
 * Binds a node to a named output, shown with the given item display, size and count facing.
 */
public record OutputBinding(
        String output,
        SlotBinding.ItemDisplay display,
        float size,
        SlotBinding.CountFacing countFacing
) {
    /**
     * size must lie within 1 to 64 when decoded; that range is checked only here, not by the
     * constructors.
     */
    public static final Codec<OutputBinding> CODEC =
            StrictCodecs.record(instance -> instance.group(
                    Codec.STRING.fieldOf("output").forGetter(OutputBinding::output),
                    StrictCodecs.optional(
                            SlotBinding.ItemDisplay.CODEC,
                            "display",
                            SlotBinding.ItemDisplay.FLOATING)
                            .forGetter(OutputBinding::display),
                    StrictCodecs.optional(Codec.floatRange(1, 64), "size", 8f)
                            .forGetter(OutputBinding::size),
                    StrictCodecs.optional(SlotBinding.CountFacing.CODEC, "count_facing", SlotBinding.CountFacing.UP)
                            .forGetter(OutputBinding::countFacing))
                    .apply(instance, OutputBinding::new));

    /** An output binding with the count facing up. */
    public OutputBinding(String output, SlotBinding.ItemDisplay display, float size) {
        // Uses UP, the same count facing the codec fills in.
        this(output, display, size, SlotBinding.CountFacing.UP);
    }

    /** An output shown floating, at size 8. */
    public static OutputBinding of(String output) {
        // Gives the same binding the codec yields for an object holding only "output".
        return new OutputBinding(output, SlotBinding.ItemDisplay.FLOATING, 8f);
    }
}

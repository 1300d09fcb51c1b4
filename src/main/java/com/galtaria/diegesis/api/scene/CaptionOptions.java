/*
 * Caption display settings as an immutable record with a codec in which every field is optional. A
 * missing edge, color or background takes DEFAULT's value. Edge is written and read through its
 * serialized name.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import net.minecraft.util.StringRepresentable;

/**
 * How a caption is shown: the {@code edge} it docks to, its text {@code color} and its
 * {@code background} color.
 */
public record CaptionOptions(Edge edge, int color, int background) {
    /**
     * Docks captions to the top edge unless data sets edge.
     */
    public static final CaptionOptions DEFAULT = new CaptionOptions(Edge.TOP, 0xFFFFFFFF, 0x80000000);
    public static final Codec<CaptionOptions> CODEC = StrictCodecs.record(i -> i.group(
            StrictCodecs.optional(Edge.CODEC, "edge", DEFAULT.edge)
                    .forGetter(CaptionOptions::edge),
            StrictCodecs.optional(Visual.COLOR, "color", DEFAULT.color)
                    .forGetter(CaptionOptions::color),
            StrictCodecs.optional(Visual.COLOR, "background", DEFAULT.background)
                    .forGetter(CaptionOptions::background)
    ).apply(i, CaptionOptions::new));

    public enum Edge implements StringRepresentable {
        TOP("top"), BOTTOM("bottom");

        /**
         * Decodes only the names returned by getSerializedName, "top" and "bottom". Any other
         * string fails decoding.
         */
        public static final Codec<Edge> CODEC = StringRepresentable.fromEnum(Edge::values);
        private final String name;

        Edge(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}

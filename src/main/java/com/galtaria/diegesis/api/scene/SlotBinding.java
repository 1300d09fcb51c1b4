/*
 * Describes how one inventory slot appears on a node: its display mode, square size, optional item
 * footprint, when counts show, the hover highlight, and count facing. CODEC reads it from data and
 * range-checks the sizes. The constructors and of build it in code with the same defaults but
 * without range checks. The three nested enums supply the lowercase strings that data uses for
 * these choices.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * Binds an inventory slot to a scene node.
 *
 * @param slot          which inventory slot this node is bound to
 * @param display       how the slot shows its stack (default {@link ItemDisplay#FLAT})
 * @param size          the node's square extent in pixels
 * @param itemSize      the item's footprint, if it should differ from {@link #size}; empty means
 *                      the item fills the size
 * @param counts        when the stack-size label may draw (default {@link Counts#ALWAYS})
 * @param highlight     whether hovering the slot gives the highlight cue (default {@code true})
 * @param countFacing   which way the stack-size numbers face (default {@link CountFacing#UP})
 */
public record SlotBinding(SlotRef slot, ItemDisplay display, float size, Optional<Float> itemSize,
        Counts counts, boolean highlight, CountFacing countFacing) {

    /** A binding with the default number facing (up). */
    public SlotBinding(SlotRef slot, ItemDisplay display, float size, Optional<Float> itemSize,
            Counts counts, boolean highlight) {
        // Delegates with CountFacing.UP, matching the codec default for a missing count_facing.
        this(slot, display, size, itemSize, counts, highlight, CountFacing.UP);
    }

    /**
     * Only slot is required. Codec.floatRange rejects a size outside 1 to 64, or an item_size
     * outside 0.5 to 64, with an error result. The other defaults (flat, 6, always, true, up)
     * match those used by of and the shorter constructor.
     */
    public static final com.mojang.serialization.Codec<SlotBinding> CODEC = StrictCodecs.record(instance ->
            instance.group(
                    SlotRef.CODEC.fieldOf("slot").forGetter(SlotBinding::slot),
                    StrictCodecs.optional(ItemDisplay.CODEC, "display", ItemDisplay.FLAT).forGetter(SlotBinding::display),
                    StrictCodecs.optional(Codec.floatRange(1f, 64f), "size", 6f).forGetter(SlotBinding::size),
                    StrictCodecs.optional(Codec.floatRange(0.5f, 64f), "item_size").forGetter(SlotBinding::itemSize),
                    StrictCodecs.optional(Counts.CODEC, "counts", Counts.ALWAYS).forGetter(SlotBinding::counts),
                    StrictCodecs.optional(Codec.BOOL, "highlight", true).forGetter(SlotBinding::highlight),
                    StrictCodecs.optional(CountFacing.CODEC, "count_facing", CountFacing.UP).forGetter(SlotBinding::countFacing)
            ).apply(instance, SlotBinding::new)
    );

    /**
     * Uses the codec defaults. The sizes are not range-checked on this path.
     */
    public static SlotBinding of(SlotRef slot) {
        return new SlotBinding(slot, ItemDisplay.FLAT, 6f, Optional.empty(), Counts.ALWAYS, true);
    }

    /** The item's footprint if set, or {@link #size} itself. */
    public float shownItemSize() {
        // Example: size 6 with no item size gives 6, and size 6 with item size 4 gives 4.
        return itemSize.orElse(size);
    }

    /**
     * How an item slot presents its stack.
     */
    public enum ItemDisplay implements StringRepresentable {
        /** Flat on the slot (default). */
        FLAT("flat"),
        /** Upright on the slot. */
        UPRIGHT("upright"),
        /** Floating above the slot. */
        FLOATING("floating"),
        /** Not drawn. */
        HIDDEN("hidden");

        /**
         * fromEnum reads and writes these constants through getSerializedName, so the lowercase
         * strings are the values stored in data. Renaming one breaks data that uses the old
         * string.
         */
        public static final com.mojang.serialization.Codec<ItemDisplay> CODEC =
                StringRepresentable.fromEnum(ItemDisplay::values);

        private final String name;

        ItemDisplay(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** When the stack-size label may draw. */
    public enum Counts implements StringRepresentable {
        /** Always (default). */
        ALWAYS("always"),
        /** Only while the slot's node is hovered. */
        HOVER("hover"),
        /** Never draw a count. */
        NEVER("never");

        /**
         * As with ItemDisplay, the strings passed to the constants are what data must contain.
         */
        public static final com.mojang.serialization.Codec<Counts> CODEC =
                StringRepresentable.fromEnum(Counts::values);

        private final String name;

        Counts(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** Where an item slot's stack-size numbers face. */
    public enum CountFacing implements StringRepresentable {
        /** Facing up (default). */
        UP("up"),
        /** Facing the front. */
        FRONT("front"),
        /** Facing the camera. */
        CAMERA("camera");

        /**
         * Uses the same string mapping, so "up", "front" and "camera" are the accepted
         * count_facing values.
         */
        public static final com.mojang.serialization.Codec<CountFacing> CODEC =
                StringRepresentable.fromEnum(CountFacing::values);

        private final String name;

        CountFacing(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}

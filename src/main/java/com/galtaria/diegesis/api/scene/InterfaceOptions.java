/*
 * Holds one scene's interface switches, colours, shadow settings and carry tuning as an immutable
 * record. Data is read through CODEC, where every key is optional and a missing key takes its
 * value from DEFAULT. Code assembles instances with a mutable Builder, seeded either from DEFAULT
 * through builder() or from an existing instance through toBuilder(). Setters overwrite the seeded
 * values and build() produces a fresh record. carryMargin is the one component with no default: it
 * stays Optional.empty() unless data or the builder supplies a value.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

/**
 * Player interface preferences for a scene.
 */
public record InterfaceOptions(boolean hideHud,
                               boolean hideChat,
                               boolean hidePlayer,
                               boolean inventoryPanel,
                               boolean showCounts,
                               boolean countsOnTop,
                               int highlightColor,
                               boolean shadows,
                               float shadowOpacity,
                               float carryLift,
                               boolean carryStick,
                               float carrySway,
                               Optional<Float> carryMargin,
                               boolean sounds,
                               boolean hoverOutline,
                               int outlineColor) {
    /**
     * DEFAULT serves both as the codec's fallback for missing keys and as the starting point of
     * builder(), so editing a value here changes both decoded data and code-built options.
     */
    public static final InterfaceOptions DEFAULT =
        new InterfaceOptions(true, true, false, true, true, true, 0x4DFFFFFF, true, 0.5F, 2.5F, false, 1.0F, Optional.empty(), true, true, 0xFFE6E6E6);

    /**
     * The fields in group must stay in record component order, because apply passes them
     * positionally to the canonical constructor. With this many booleans in a row, a swap would
     * compile and silently mix settings up. Out-of-range floats fail decoding, for example
     * shadow_opacity above 1 or carry_sway above 4. The Builder does not check these ranges, so
     * keep built values inside them.
     */
    public static final Codec<InterfaceOptions> CODEC =
        StrictCodecs.record(instance -> instance.group(
            StrictCodecs.optional(Codec.BOOL, "hide_hud", DEFAULT.hideHud()).forGetter(InterfaceOptions::hideHud),
            StrictCodecs.optional(Codec.BOOL, "hide_chat", DEFAULT.hideChat()).forGetter(InterfaceOptions::hideChat),
            StrictCodecs.optional(Codec.BOOL, "hide_player", DEFAULT.hidePlayer()).forGetter(InterfaceOptions::hidePlayer),
            StrictCodecs.optional(Codec.BOOL, "inventory_panel", DEFAULT.inventoryPanel()).forGetter(InterfaceOptions::inventoryPanel),
            StrictCodecs.optional(Codec.BOOL, "show_counts", DEFAULT.showCounts()).forGetter(InterfaceOptions::showCounts),
            StrictCodecs.optional(Codec.BOOL, "counts_on_top", DEFAULT.countsOnTop()).forGetter(InterfaceOptions::countsOnTop),
            StrictCodecs.optional(Visual.COLOR, "highlight_color", DEFAULT.highlightColor()).forGetter(InterfaceOptions::highlightColor),
            StrictCodecs.optional(Codec.BOOL, "shadows", DEFAULT.shadows()).forGetter(InterfaceOptions::shadows),
            StrictCodecs.optional(Codec.floatRange(0F, 1F), "shadow_opacity", DEFAULT.shadowOpacity()).forGetter(InterfaceOptions::shadowOpacity),
            StrictCodecs.optional(Codec.floatRange(0F, 32F), "carry_lift", DEFAULT.carryLift()).forGetter(InterfaceOptions::carryLift),
            StrictCodecs.optional(Codec.BOOL, "carry_stick", DEFAULT.carryStick()).forGetter(InterfaceOptions::carryStick),
            StrictCodecs.optional(Codec.floatRange(0F, 4F), "carry_sway", DEFAULT.carrySway()).forGetter(InterfaceOptions::carrySway),
            StrictCodecs.optional(Codec.floatRange(0F, 256F), "carry_margin").forGetter(InterfaceOptions::carryMargin),
            StrictCodecs.optional(Codec.BOOL, "sounds", DEFAULT.sounds()).forGetter(InterfaceOptions::sounds),
            StrictCodecs.optional(Codec.BOOL, "hover_outline", DEFAULT.hoverOutline()).forGetter(InterfaceOptions::hoverOutline),
            StrictCodecs.optional(Visual.COLOR, "outline_color", DEFAULT.outlineColor()).forGetter(InterfaceOptions::outlineColor)
        ).apply(instance, InterfaceOptions::new));

    /**
     * Starts from DEFAULT, so only the settings that should differ need setter calls.
     */
    public static Builder builder() {
        return new Builder(DEFAULT);
    }

    /**
     * Seeds a builder with this instance's values, so a caller can change a few settings and keep
     * the rest; this record itself is left unchanged.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Each setter returns the same builder for chaining. build() may be called more than once, and
     * each call snapshots the current values into a new record.
     */
    public static final class Builder {
        private boolean hideHud;
        private boolean hideChat;
        private boolean hidePlayer;
        private boolean inventoryPanel;
        private boolean showCounts;
        private boolean countsOnTop;
        private int highlightColor;
        private boolean shadows;
        private float shadowOpacity;
        private float carryLift;
        private boolean carryStick;
        private float carrySway;
        private Optional<Float> carryMargin;
        private boolean sounds;
        private boolean hoverOutline;
        private int outlineColor;

        /**
         * Copies every component by reading the record's fields directly. A component added to the
         * record must be copied here and passed in build(); otherwise a built instance would hold
         * false, zero or null for it.
         */
        private Builder(InterfaceOptions from) {
            this.hideHud = from.hideHud;
            this.hideChat = from.hideChat;
            this.hidePlayer = from.hidePlayer;
            this.inventoryPanel = from.inventoryPanel;
            this.showCounts = from.showCounts;
            this.countsOnTop = from.countsOnTop;
            this.highlightColor = from.highlightColor;
            this.shadows = from.shadows;
            this.shadowOpacity = from.shadowOpacity;
            this.carryLift = from.carryLift;
            this.carryStick = from.carryStick;
            this.carrySway = from.carrySway;
            this.carryMargin = from.carryMargin;
            this.hoverOutline = from.hoverOutline;
            this.outlineColor = from.outlineColor;
            this.sounds = from.sounds;
        }

        public Builder hideHud(boolean value) {
            this.hideHud = value;
            return this;
        }

        public Builder hideChat(boolean value) {
            this.hideChat = value;
            return this;
        }

        public Builder hidePlayer(boolean value) {
            this.hidePlayer = value;
            return this;
        }

        public Builder inventoryPanel(boolean value) {
            this.inventoryPanel = value;
            return this;
        }

        public Builder showCounts(boolean value) {
            this.showCounts = value;
            return this;
        }

        public Builder countsOnTop(boolean value) {
            this.countsOnTop = value;
            return this;
        }

        public Builder highlightColor(int argb) {
            this.highlightColor = argb;
            return this;
        }

        /**
         * Enable flag and opacity are set together. To change only one of them, pass the other's
         * current value back in.
         */
        public Builder shadows(boolean value, float opacity) {
            this.shadows = value;
            this.shadowOpacity = opacity;
            return this;
        }

        /**
         * Sets lift, stick and sway in one call; none of them can be set alone.
         */
        public Builder carry(float lift, boolean stick, float sway) {
            this.carryLift = lift;
            this.carryStick = stick;
            this.carrySway = sway;
            return this;
        }

        /**
         * Wraps the value in Optional.of. No setter returns it to empty, so a margin copied in by
         * toBuilder() can be replaced but not cleared.
         */
        public Builder carryMargin(float pixels) {
            this.carryMargin = Optional.of(pixels);
            return this;
        }

        public Builder sounds(boolean value) {
            this.sounds = value;
            return this;
        }

        /**
         * Sets both the outline toggle and outlineColor in one call.
         */
        public Builder hoverOutline(boolean value, int rgb) {
            this.hoverOutline = value;
            this.outlineColor = rgb;
            return this;
        }

        /**
         * Arguments follow record component order, which matches the field order in CODEC.
         */
        public InterfaceOptions build() {
            return new InterfaceOptions(hideHud, hideChat, hidePlayer, inventoryPanel, showCounts, countsOnTop,
                highlightColor, shadows, shadowOpacity, carryLift, carryStick, carrySway, carryMargin, sounds, hoverOutline, outlineColor);
        }
    }
}

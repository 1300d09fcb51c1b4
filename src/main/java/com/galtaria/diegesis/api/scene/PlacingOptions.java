/*
 * Describes how items are placed onto surfaces and can be made either from data through CODEC or
 * in code through Builder. Both paths end in validate, so neither one yields options with no
 * surface or a bad scale range. The codec reads the light keys as one Light value and the shadow,
 * preview and hover keys as one Look value, then unpacks them into the flat components; encoding
 * rebuilds both from the getters. Builder field defaults mirror the codec defaults, so a key left
 * out of data and a setter left uncalled give the same value.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joml.Vector2f;

/**
 * Options for placing items onto one or more surfaces. {@link #builder(String)} starts with
 * the same defaults the codec uses for keys that are left out.
 */
public record PlacingOptions(
        String group,
        List<PlaceSurface> surfaces,
        float itemSize,
        float turnStep,
        float[] scaleRange,
        float scaleStep,
        float turnSpeed,
        boolean stacking,
        boolean blockModels,
        boolean itemLight,
        float lightRadius,
        int lightColor,
        boolean shadows,
        float snap,
        int previewColor,
        SlotBinding.Counts counts,
        Optional<PlacingPhysics> physics,
        boolean framePose,
        float hoverLift
) {

    /**
     * Fifteen entries go into the group, since RecordCodecBuilder's group takes at most sixteen;
     * Light and Look count as one each. The lambda gets values in group order but must pass them
     * to the canonical constructor by component position, which differs: previewColor follows snap
     * and hoverLift comes last. comapFlatMap runs validate when decoding, while encoding passes
     * the value through unchecked. A float outside its floatRange fails, e.g. an item_size of 70
     * against 0.5 to 64.
     */
    public static final Codec<PlacingOptions> CODEC = StrictCodecs.record(instance -> instance.group(
            NodeDefinition.ID_CODEC.fieldOf("group").forGetter(PlacingOptions::group),
            PlaceSurface.CODEC.listOf().fieldOf("surfaces").forGetter(PlacingOptions::surfaces),
            StrictCodecs.optional(Codec.floatRange(0.5f, 64.0f), "item_size", 6.0f).forGetter(PlacingOptions::itemSize),
            StrictCodecs.optional(Codec.floatRange(1.0f, 180.0f), "turn_step", 15.0f).forGetter(PlacingOptions::turnStep),
            StrictCodecs.optional(StrictCodecs.RANGE, "scale_range", new float[]{0.5f, 1.5f}).forGetter(PlacingOptions::scaleRange),
            StrictCodecs.optional(Codec.floatRange(0.01f, 4.0f), "scale_step", 0.1f).forGetter(PlacingOptions::scaleStep),
            StrictCodecs.optional(Codec.floatRange(0.05f, 8.0f), "turn_speed", 1.2f).forGetter(PlacingOptions::turnSpeed),
            StrictCodecs.optional(Codec.BOOL, "stacking", true).forGetter(PlacingOptions::stacking),
            StrictCodecs.optional(Codec.BOOL, "block_models", true).forGetter(PlacingOptions::blockModels),
            Light.MAP_CODEC.forGetter(placing -> new Light(placing.itemLight, placing.lightRadius, placing.lightColor)),
            Look.MAP_CODEC.forGetter(placing -> new Look(placing.shadows, placing.previewColor, placing.hoverLift)),
            StrictCodecs.optional(Codec.floatRange(0.0f, 16.0f), "snap", 0.25f).forGetter(PlacingOptions::snap),
            StrictCodecs.optional(SlotBinding.Counts.CODEC, "counts", SlotBinding.Counts.NEVER).forGetter(PlacingOptions::counts),
            StrictCodecs.optional(PlacingPhysics.CODEC, "physics").forGetter(PlacingOptions::physics),
            StrictCodecs.optional(Codec.BOOL, "frame_pose", false).forGetter(PlacingOptions::framePose)
    ).apply(instance, (group, surfaces, itemSize, turnStep, scaleRange, scaleStep, turnSpeed, stacking,
                       blockModels, light, look,
                       snap, counts, physics, framePose) -> new PlacingOptions(
            group, surfaces, itemSize, turnStep, scaleRange, scaleStep, turnSpeed, stacking,
            blockModels, light.itemLight, light.lightRadius, light.lightColor, look.shadows, snap, look.previewColor, counts, physics, framePose, look.hoverLift
    ))).comapFlatMap(PlacingOptions::validate, placing -> placing);

    public PlacingOptions {
        // List.copyOf takes an unmodifiable snapshot, so surfaces a Builder adds after build() do
        // not reach the built options; it throws on a null list or a null surface.
        surfaces = List.copyOf(surfaces);
    }

    /** Leaves physics unset, frame pose off and hover lift at zero. */
    public PlacingOptions(String group, List<PlaceSurface> surfaces, float itemSize,
                          float turnStep, float[] scaleRange, float scaleStep, float turnSpeed,
                          boolean stacking, boolean blockModels, boolean itemLight,
                          float lightRadius, int lightColor, boolean shadows, float snap,
                          int previewColor, SlotBinding.Counts counts) {
        // The three trailing values equal the codec defaults for physics, frame_pose and
        // hover_lift, so this matches data that leaves those keys out.
        this(group, surfaces, itemSize, turnStep, scaleRange, scaleStep, turnSpeed, stacking,
                blockModels, itemLight, lightRadius, lightColor, shadows, snap, previewColor,
                counts, Optional.empty(), false, 0.0f);
    }

    /** Requires at least one surface and a scale range with 0 < smallest <= largest. */
    private static DataResult<PlacingOptions> validate(PlacingOptions placing) {
        // Runs after construction, so surfaces is already the copied list here. With no surface
        // the scale range is never looked at.
        if (placing.surfaces.isEmpty()) return DataResult.error(() -> "\"placing\" needs at least one surface");
        // Worked cases: {0.5, 1.5} and {1, 1} pass, {0, 1} fails the first test and {1.5, 0.5}
        // fails the second.
        if (placing.scaleRange[0] <= 0.0f || placing.scaleRange[0] > placing.scaleRange[1])
            return DataResult.error(() -> "\"scale_range\" needs 0 < smallest <= largest");
        return DataResult.success(placing);
    }

    /**
     * Starts a placing definition.
     *
     * @param group the placing group id
     */
    public static Builder builder(String group) {
        return new Builder(group);
    }

    /** Item light keys, grouped into one map codec. */
    private record Light(boolean itemLight, float lightRadius, int lightColor) {
        /**
         * Defaults match the Builder's itemLight, lightRadius and lightColor fields; a
         * light_radius outside 1 to 256 fails decoding.
         */
        static final MapCodec<Light> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                StrictCodecs.optional(Codec.BOOL, "item_light", true).forGetter(Light::itemLight),
                StrictCodecs.optional(Codec.floatRange(1.0f, 256.0f), "light_radius", 11.0f).forGetter(Light::lightRadius),
                StrictCodecs.optional(Visual.COLOR, "light_color", 0xC0FFC888).forGetter(Light::lightColor)
        ).apply(instance, Light::new));
    }

    /** Shadow, preview tint and hover lift keys, grouped into one map codec. */
    private record Look(boolean shadows, int previewColor, float hoverLift) {
        /**
         * hover_lift defaults to 0 and is limited to 0 to 4 here, while the Builder's hoverLift
         * setter takes any float.
         */
        static final MapCodec<Look> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                StrictCodecs.optional(Codec.BOOL, "shadows", true).forGetter(Look::shadows),
                StrictCodecs.optional(Visual.COLOR, "preview_color", 0xA0FFFFFF).forGetter(Look::previewColor),
                StrictCodecs.optional(Codec.floatRange(0.0f, 4.0f), "hover_lift", 0.0f).forGetter(Look::hoverLift)
        ).apply(instance, Look::new));
    }

    /**
     * Builds a {@link PlacingOptions}. At least one surface must be added; every other
     * value has a default. The result is validated on build.
     */
    public static final class Builder {
        private final String group;
        /**
         * Surfaces collect in call order; build() copies them, so the builder can keep adding and
         * build again.
         */
        private final List<PlaceSurface> surfaces = new ArrayList<>();
        private float itemSize = 6.0f;
        private float turnStep = 15.0f;
        /**
         * The scaleRange setter replaces this array with a new one rather than writing into it.
         */
        private float[] scaleRange = {0.5f, 1.5f};
        private float scaleStep = 0.1f;
        private float turnSpeed = 1.2f;
        private boolean stacking = true;
        private boolean blockModels = true;
        private boolean itemLight = true;
        private float lightRadius = 11.0f;
        private int lightColor = 0xC0FFC888;
        private boolean shadows = true;
        private float snap = 0.25f;
        private int previewColor = 0xA0FFFFFF;
        private SlotBinding.Counts counts = SlotBinding.Counts.NEVER;
        /**
         * Stays null unless physics(...) is called; build() turns null into an empty Optional.
         */
        private PlacingPhysics physics;
        /**
         * Java's defaults of false and 0 match the codec defaults for frame_pose and hover_lift.
         */
        private boolean framePose;
        private float hoverLift;

        private Builder(String group) {
            this.group = group;
        }

        /** Adds a surface without a wall. */
        public Builder surface(float fromX, float fromZ, float toX, float toZ, float height, float clearance, float aimHeight) {
            // The x and z pairs become the two corners as Vector2f values, and the wall stays
            // empty.
            this.surfaces.add(new PlaceSurface(new Vector2f(fromX, fromZ), new Vector2f(toX, toZ), height, clearance, aimHeight, Optional.empty()));
            return this;
        }

        /** Adds a surface with a wall at {@code wallZ}. */
        public Builder surface(float fromX, float fromZ, float toX, float toZ, float height, float clearance, float aimHeight, float wallZ) {
            // Same as the seven-argument form, with wallZ wrapped in an Optional.
            this.surfaces.add(new PlaceSurface(new Vector2f(fromX, fromZ), new Vector2f(toX, toZ), height, clearance, aimHeight, Optional.of(wallZ)));
            return this;
        }

        /**
         * Setters store values without range checks. build() checks only the surface count and
         * scale range, so itemSize(100) builds although the codec rejects 100.
         */
        public Builder itemSize(float pixels) { this.itemSize = pixels; return this; }
        public Builder turnStep(float degrees) { this.turnStep = degrees; return this; }
        public Builder scaleRange(float smallest, float largest) { this.scaleRange = new float[]{smallest, largest}; return this; }
        public Builder scaleStep(float value) { this.scaleStep = value; return this; }
        public Builder turnSpeed(float degreesPerPixel) { this.turnSpeed = degreesPerPixel; return this; }
        public Builder stacking(boolean value) { this.stacking = value; return this; }
        public Builder blockModels(boolean value) { this.blockModels = value; return this; }
        public Builder itemLight(boolean value) { this.itemLight = value; return this; }
        public Builder lightRadius(float pixels) { this.lightRadius = pixels; return this; }
        public Builder lightColor(int argb) { this.lightColor = argb; return this; }
        public Builder shadows(boolean value) { this.shadows = value; return this; }
        public Builder snap(float pixels) { this.snap = pixels; return this; }
        public Builder previewColor(int argb) { this.previewColor = argb; return this; }
        public Builder counts(SlotBinding.Counts value) { this.counts = value; return this; }
        public Builder physics(PlacingPhysics value) { this.physics = value; return this; }
        public Builder framePose(boolean value) { this.framePose = value; return this; }
        public Builder hoverLift(float pixels) { this.hoverLift = pixels; return this; }

        /**
         * Builds and validates the options.
         * Throws if there is no surface or the scale range is invalid.
         */
        public PlacingOptions build() {
            // Constructing first lets the compact constructor copy surfaces before validate checks
            // them.
            PlacingOptions placing = new PlacingOptions(group, surfaces, itemSize, turnStep, scaleRange,
                    scaleStep, turnSpeed, stacking, blockModels, itemLight, lightRadius, lightColor,
                    shadows, snap, previewColor, counts, Optional.ofNullable(physics), framePose, hoverLift);
            // getOrThrow throws with validate's message when the result is an error, e.g. when no
            // surface was added.
            return validate(placing).getOrThrow();
        }
    }
}

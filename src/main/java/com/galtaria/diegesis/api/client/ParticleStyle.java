/*
 * Immutable description of how one particle set looks and moves, built either positionally or
 * through its Builder. The compact constructor refuses an empty sprite list and takes defensive
 * copies of the list and both range arrays. frames generates numbered default-namespace sprite
 * ids. The Builder holds mutable defaults until build creates the record.
 */
package com.galtaria.diegesis.api.client;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;

/**
 * How a particle set looks and moves.
 *
 * @param sprites     frames, at least one.
 * @param color       tint, as an argb int.
 * @param size        size range.
 * @param life        lifetime range in seconds.
 * @param gravity     acceleration; negative rises.
 * @param drag        velocity damping.
 * @param emissive    takes no scene lighting.
 * @param stretch     stretches along its travel.
 * @param grow        size factor reached by death.
 * @param fade        fades out at death; off for pops.
 * @param wobble      wobble strength.
 * @param fadeIn      fraction of its life spent fading in.
 * @param surface     style id used at a surface, or null.
 */
public record ParticleStyle(
        List<ResourceLocation> sprites,
        int color,
        float[] size,
        float[] life,
        float gravity,
        float drag,
        boolean emissive,
        boolean stretch,
        float grow,
        boolean fade,
        float wobble,
        float fadeIn,
        ResourceLocation surface) {

    public ParticleStyle {
        // A null list fails here with a NullPointerException; an empty one is refused outright.
        if (sprites.isEmpty()) {
            throw new IllegalArgumentException("A particle style needs at least one sprite");
        }
        // List.copyOf also rejects null elements, and copying the list and arrays means later
        // changes to the caller's originals do not reach the style.
        sprites = List.copyOf(sprites);
        size = size.clone();
        life = life.clone();
    }

    /** Without fade-in and surface style. */
    public ParticleStyle(
            List<ResourceLocation> sprites,
            int color,
            float[] size,
            float[] life,
            float gravity,
            float drag,
            boolean emissive,
            boolean stretch,
            float grow,
            boolean fade,
            float wobble) {
        // Fills in a fadeIn of 0 and no surface style.
        this(sprites, color, size, life, gravity, drag, emissive, stretch, grow, fade, wobble, 0f, null);
    }

    public static Builder builder(List<ResourceLocation> sprites) {
        return new Builder(sprites);
    }

    public static Builder builder(ResourceLocation... sprites) {
        // List.of rejects null ids, and an empty call yields an empty list that build then
        // refuses.
        return new Builder(List.of(sprites));
    }

    /** Numbered frames {@code base_0} to {@code base_(count-1)} in the default namespace. */
    public static List<ResourceLocation> frames(String base, int count) {
        // For example, frames("spark", 8) gives minecraft:spark_0 through spark_7. A count of 0
        // gives an empty list, which the constructor refuses.
        return IntStream.range(0, count)
                .mapToObj(i -> ResourceLocation.withDefaultNamespace(base + "_" + i))
                .toList();
    }

    public static final class Builder {
        private final List<ResourceLocation> sprites;
        /**
         * Defaults are opaque white, a size of 0.4 to 0.6, a life of 0.5 to 1 s, no gravity, a
         * drag of 0.5, a grow of 1 (constant size), fading on, and neither fade-in nor surface
         * style.
         */
        private int color = 0xFFFFFFFF;
        private float[] size = {0.4f, 0.6f};
        private float[] life = {0.5f, 1.0f};
        private float gravity;
        private float drag = 0.5f;
        private boolean emissive;
        private boolean stretch;
        private float grow = 1f;
        private boolean fade = true;
        private float wobble;
        private float fadeIn;
        private ResourceLocation surface;

        private Builder(List<ResourceLocation> sprites) {
            // Stored as given; it is only checked and copied when build constructs the record.
            this.sprites = sprites;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder size(float min, float max) {
            // A fresh array on each call, with min and max kept in the order given and not
            // checked.
            this.size = new float[] {min, max};
            return this;
        }

        public Builder life(float min, float max) {
            this.life = new float[] {min, max};
            return this;
        }

        /** Acceleration; negative rises. */
        public Builder gravity(float px) {
            this.gravity = px;
            return this;
        }

        public Builder drag(float drag) {
            this.drag = drag;
            return this;
        }

        public Builder emissive() {
            this.emissive = true;
            return this;
        }

        /** Stretch along travel. */
        public Builder stretch() {
            this.stretch = true;
            return this;
        }

        /** Reach this many times the start size by death. */
        public Builder grow(float grow) {
            this.grow = grow;
            return this;
        }

        /** End without fading. */
        public Builder pop() {
            // The only way to turn fading off through the builder.
            this.fade = false;
            return this;
        }

        public Builder wobble(float wobble) {
            this.wobble = wobble;
            return this;
        }

        public Builder fadeIn(float fadeIn) {
            this.fadeIn = fadeIn;
            return this;
        }

        /** The style id used at a surface. */
        public Builder surface(ResourceLocation id) {
            this.surface = id;
            return this;
        }

        public ParticleStyle build() {
            // May be called more than once; each call yields an independent record, since the
            // constructor copies the list and arrays.
            return new ParticleStyle(sprites, color, size, life, gravity, drag, emissive, stretch, grow, fade, wobble, fadeIn, surface);
        }
    }
}

/*
 * Holds scene-wide feedback settings read from data: a map from cue to sound, a list of reactions,
 * and a speed threshold for impacts. CODEC reads each field through StrictCodecs.optional with a
 * fallback that matches DEFAULT, so an empty object decodes to the same values as DEFAULT. The
 * compact constructor copies both collections, so every instance, whether decoded or built in
 * code, holds unmodifiable ones. SOUNDS_CODEC is also used by NodeFeedback, so scene and node
 * sound maps share one format.
 */
package com.galtaria.diegesis.api.scene.fx;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.ApiStatus;

/**
 * Feedback settings, as data.
 * <dl>
 *   <dt>{@code sounds}</dt><dd>sounds by cue.</dd>
 *   <dt>{@code reactions}</dt><dd>reactions played on their events.</dd>
 *   <dt>{@code impact_min_speed}</dt><dd>the minimum speed for an impact.</dd>
 * </dl>
 */
@ApiStatus.Experimental
public record FeedbackOptions(Map<Cue, SoundCue> sounds, List<Reaction> reactions, float impactMinSpeed) {

    /**
     * Serves as both DEFAULT's threshold and the codec's fallback for impact_min_speed, which
     * keeps a missing field and the default record in agreement.
     */
    public static final float DEFAULT_IMPACT_SPEED = 12f;

    public static final FeedbackOptions DEFAULT = new FeedbackOptions(Map.of(), List.of(), DEFAULT_IMPACT_SPEED);

    /** The moments a sound can be given for. */
    public enum Cue implements StringRepresentable {
        PICK_UP,
        PUT_DOWN,
        GRAB,
        SET_DOWN,
        TOGGLE,
        BUTTON,
        DETENT,
        POUR,
        LANDING;

        /**
         * Reads and writes the lower-case names from getSerializedName, so PICK_UP appears in data
         * as "pick_up".
         */
        public static final Codec<Cue> CODEC = StringRepresentable.fromEnum(Cue::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final Codec<Map<Cue, SoundCue>> SOUNDS_CODEC =
        Codec.unboundedMap(Cue.CODEC, SoundCue.CODEC);

    public static final Codec<FeedbackOptions> CODEC = StrictCodecs.record(i -> i.group(
        StrictCodecs.optional(SOUNDS_CODEC, "sounds", Map.<Cue, SoundCue>of()).forGetter(FeedbackOptions::sounds),
        StrictCodecs.optional(Reaction.CODEC.listOf(), "reactions", List.<Reaction>of()).forGetter(FeedbackOptions::reactions),
        StrictCodecs.optional(Codec.floatRange(0, 10000), "impact_min_speed", DEFAULT_IMPACT_SPEED).forGetter(FeedbackOptions::impactMinSpeed)
    ).apply(i, FeedbackOptions::new));

    /**
     * Map.copyOf and List.copyOf throw on null collections or null entries and return unmodifiable
     * copies.
     */
    public FeedbackOptions {
        sounds = Map.copyOf(sounds);
        reactions = List.copyOf(reactions);
    }
}

/*
 * Describes one reaction: the event it listens to, optional node, other and mark filters, a
 * minimum speed, either a named effect id or inline steps, a cooldown and a shared flag. Decoding
 * first reads the fields and then runs validate through comapFlatMap, so data that breaks the
 * effect-or-steps rule or the shared rule fails to decode. Encoding passes the record through
 * unchanged and does not run validate, so a record built in code is not checked there.
 */
package com.galtaria.diegesis.api.scene.fx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.ApiStatus;

/**
 * An effect played when an event happens: either a named {@code effect} or a list of {@code steps}.
 */
@ApiStatus.Experimental
public record Reaction(
    On on,
    Optional<String> node,
    Optional<String> other,
    Optional<ResourceLocation> mark,
    float minSpeed,
    Optional<ResourceLocation> effect,
    List<EffectStep> steps,
    float cooldown,
    boolean shared
) {

    /** The events a reaction can listen to. */
    public enum On implements StringRepresentable {
        CLICK,
        GRAB,
        RELEASE,
        CONTACT,
        CONTACT_END,
        POUR,
        POUR_END,
        CONTROL,
        BUTTON,
        IMPACT,
        LANDED,
        FELL_OFF,
        STREAM_LANDED,
        SUBMERGE,
        EMERGE,
        ITEM_CONTACT,
        ITEM_CONTACT_END,
        EXPOSED,
        UNEXPOSED;

        /**
         * Names are the lower-case constant names, so CONTACT_END is written "contact_end".
         */
        public static final Codec<On> CODEC = StringRepresentable.fromEnum(On::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final Codec<Reaction> CODEC = StrictCodecs.record(i -> i.group(
        On.CODEC.fieldOf("on").forGetter(Reaction::on),
        StrictCodecs.optional(Codec.STRING, "node").forGetter(Reaction::node),
        StrictCodecs.optional(Codec.STRING, "other").forGetter(Reaction::other),
        StrictCodecs.optional(ResourceLocation.CODEC, "mark").forGetter(Reaction::mark),
        StrictCodecs.optional(Codec.floatRange(0, 10000), "min_speed", 0f).forGetter(Reaction::minSpeed),
        StrictCodecs.optional(ResourceLocation.CODEC, "effect").forGetter(Reaction::effect),
        StrictCodecs.optional(EffectStep.CODEC.listOf(), "steps", List.<EffectStep>of()).forGetter(Reaction::steps),
        StrictCodecs.optional(Codec.floatRange(0, 60), "cooldown", 0.1f).forGetter(Reaction::cooldown),
        StrictCodecs.optional(Codec.BOOL, "shared", false).forGetter(Reaction::shared)
    ).apply(i, Reaction::new)).comapFlatMap(Reaction::validate, reaction -> reaction);

    /**
     * List.copyOf throws on a null list or null step and leaves steps unmodifiable.
     */
    public Reaction {
        steps = List.copyOf(steps);
    }

    // Exactly one of effect and steps; a shared reaction needs an effect id.
    private static DataResult<Reaction> validate(Reaction reaction) {
        // The comparison is true when both are present or both are absent. An effect with two
        // steps gives true == true, and neither gives false == false; both cases are errors.
        if (reaction.effect.isPresent() == !reaction.steps.isEmpty()) {
            return DataResult.error(() -> "A reaction to \"" + reaction.on.getSerializedName()
                + "\" names an \"effect\" or lists its \"steps\", one of the two");
        }
        // Once the first check has passed, a shared reaction that uses steps has no effect id and
        // is rejected here.
        if (reaction.shared && reaction.effect.isEmpty()) {
            return DataResult.error(() -> "A shared reaction names its \"effect\" by id: the others play it from their own files");
        }
        return DataResult.success(reaction);
    }
}

/*
 * Holds one node's own feedback data: sounds keyed by the same cues as FeedbackOptions, and the
 * mark ids that Marks.of starts from. Its codec reuses FeedbackOptions.SOUNDS_CODEC, so node and
 * scene sound maps are written the same way.
 */
package com.galtaria.diegesis.api.scene.fx;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.ApiStatus;

/**
 * A node's own feedback, as data.
 * <dl>
 *   <dt>{@code sounds}</dt><dd>sounds by cue.</dd>
 *   <dt>{@code marks}</dt><dd>the marks the node carries.</dd>
 * </dl>
 */
@ApiStatus.Experimental
public record NodeFeedback(Map<FeedbackOptions.Cue, SoundCue> sounds, List<ResourceLocation> marks) {

    public static final NodeFeedback DEFAULT = new NodeFeedback(Map.of(), List.of());

    public static final Codec<NodeFeedback> CODEC = StrictCodecs.record(i -> i.group(
        StrictCodecs.optional(FeedbackOptions.SOUNDS_CODEC, "sounds", Map.<FeedbackOptions.Cue, SoundCue>of()).forGetter(NodeFeedback::sounds),
        StrictCodecs.optional(ResourceLocation.CODEC.listOf(), "marks", List.<ResourceLocation>of()).forGetter(NodeFeedback::marks)
    ).apply(i, NodeFeedback::new));

    /**
     * The copies make the record unmodifiable. List.copyOf keeps order and repeats; Marks.of
     * removes repeats later.
     */
    public NodeFeedback {
        sounds = Map.copyOf(sounds);
        marks = List.copyOf(marks);
    }
}

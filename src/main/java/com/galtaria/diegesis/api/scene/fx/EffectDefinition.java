/*
 * Holds an effect as a fixed, ordered list of steps decoded through EffectStep.CODEC, copied on
 * construction so later changes by the caller never reach it.
 */
package com.galtaria.diegesis.api.scene.fx;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;

/**
 * An authored, reusable world effect: an ordered list of steps.
 *
 * <p><b>Experimental.</b>
 */
@ApiStatus.Experimental
public record EffectDefinition(List<EffectStep> steps) {

	/**
	 * steps is required, so input without that key fails; an empty list is accepted.
	 */
	public static final Codec<EffectDefinition> CODEC = StrictCodecs.record(in -> in.group(
			EffectStep.CODEC.listOf().fieldOf("steps").forGetter(EffectDefinition::steps)
	).apply(in, EffectDefinition::new));

	/**
	 * List.copyOf makes an unmodifiable copy and throws on null elements.
	 */
	public EffectDefinition { steps = List.copyOf(steps); }

	/** An ordered effect from authored steps. */
	public static EffectDefinition of(EffectStep... steps) { return new EffectDefinition(List.of(steps)); }
}

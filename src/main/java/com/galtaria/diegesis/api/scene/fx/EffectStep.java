/*
 * Models six kinds of effect step as records under one sealed interface, each with its own map
 * codec giving its keys, ranges and defaults. The TYPES table links each "type" string to its
 * codec. The hand-written CODEC reads "type" first to choose a record codec, then decodes the
 * whole map with it. Encoding goes the other way, looking the codec up by the step's own type()
 * string. A new kind needs a record, a type() string, a typeField with the same string and a TYPES
 * entry.
 */
package com.galtaria.diegesis.api.scene.fx;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.ApiStatus;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * One authored effect step.
 *
 * <p><b>Experimental.</b>  Six kinds of step: particles, sound, light,
 * shake, emit and ripple, told apart by their {@code "type"}.</p>
 */
@ApiStatus.Experimental
public sealed interface EffectStep {

	/** Returns the authored step type discriminator. */
	String type();

	/** Where a step takes place. */
	enum At implements StringRepresentable {
		NODE,
		OTHER,
		POINT;

		/**
		 * fromEnum reads and writes the names from getSerializedName, so the JSON uses "node",
		 * "other" and "point".
		 */
		public static final Codec<At> CODEC = StringRepresentable.fromEnum(At::values);

		@Override
		public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
	}

	/** Where a particle effect places itself, relative to liquid. */
	enum Where implements StringRepresentable {
		PLACE,
		IN_LIQUID,
		ON_LIQUID,
		LIQUID_EDGE;

		/**
		 * Names are lower-cased, so LIQUID_EDGE is written "liquid_edge".
		 */
		public static final Codec<Where> CODEC = StringRepresentable.fromEnum(Where::values);

		@Override
		public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
	}

	/** Particles spawned by an effect. */
	record Particles(ResourceLocation style, int count, Optional<Integer> color,
					 At at, Where where, Vector3fc offset, Optional<Vector3fc> velocity,
					 float spread) implements EffectStep {

		/**
		 * count is limited to 1..64 with a default of 8, and spread to 0..32 with a default of
		 * 0.4. color accepts any spelling Visual.COLOR accepts. The decoded type value is read but
		 * dropped by the apply lambda, and the cast function widens the velocity Optional to
		 * Vector3fc.
		 */
		static final MapCodec<Particles> MAP_CODEC = RecordCodecBuilder.mapCodec(in -> in.group(
				typeField("particles"),
				ResourceLocation.CODEC.fieldOf("style").forGetter(Particles::style),
				StrictCodecs.optional(Codec.intRange(1, 64), "count", 8).forGetter(Particles::count),
				StrictCodecs.optional(Visual.COLOR, "color").forGetter(Particles::color),
				StrictCodecs.optional(At.CODEC, "at", At.NODE).forGetter(Particles::at),
				StrictCodecs.optional(Where.CODEC, "where", Where.PLACE).forGetter(Particles::where),
				StrictCodecs.optional(StrictCodecs.VEC3, "offset", new Vector3f()).forGetter(p -> new Vector3f(p.offset)),
				StrictCodecs.optional(StrictCodecs.VEC3, "velocity").forGetter(p -> p.velocity.map(Vector3f::new)),
				StrictCodecs.optional(Codec.floatRange(0F, 32F), "spread", 0.4F).forGetter(Particles::spread)
		).apply(in, (type, style, count, color, at, where, offset, velocity, spread) -> new Particles(style, count,
				color, at, where, offset, velocity.map((Function<Vector3f, Vector3fc>) v -> v), spread)));

		/**
		 * Copies the offset and any velocity so the step owns its vectors.
		 */
		public Particles {
			offset = new Vector3f(offset);
			velocity = velocity.map(Vector3f::new);
		}

		@Override public String type() { return "particles"; }
	}

	/** A sound played by an effect. */
	record Sound(ResourceLocation sound, float volume, float pitch, float pitchBySpeed,
				 At at) implements EffectStep {

		/**
		 * The JSON key for the sound is "id", not "sound". pitch starts at 0.1, and pitch_by_speed
		 * may be negative, down to -4.
		 */
		static final MapCodec<Sound> MAP_CODEC = RecordCodecBuilder.mapCodec(in -> in.group(
				typeField("sound"),
				ResourceLocation.CODEC.fieldOf("id").forGetter(Sound::sound),
				StrictCodecs.optional(Codec.floatRange(0F, 4F), "volume", 1F).forGetter(Sound::volume),
				StrictCodecs.optional(Codec.floatRange(0.1F, 4F), "pitch", 1F).forGetter(Sound::pitch),
				StrictCodecs.optional(Codec.floatRange(-4F, 4F), "pitch_by_speed", 0F).forGetter(Sound::pitchBySpeed),
				StrictCodecs.optional(At.CODEC, "at", At.NODE).forGetter(Sound::at)
		).apply(in, (type, sound, volume, pitch, bySpeed, at) -> new Sound(sound, volume, pitch, bySpeed, at)));

		@Override public String type() { return "sound"; }
	}

	/** A brief light of the given level. */
	record Light(int level, float seconds, At at) implements EffectStep {

		/**
		 * level runs 1..15 and seconds 0.05..10, defaulting to a full-strength 15 for 0.4 seconds.
		 */
		static final MapCodec<Light> MAP_CODEC = RecordCodecBuilder.mapCodec(in -> in.group(
				typeField("light"),
				StrictCodecs.optional(Codec.intRange(1, 15), "level", 15).forGetter(Light::level),
				StrictCodecs.optional(Codec.floatRange(0.05F, 10F), "seconds", 0.4F).forGetter(Light::seconds),
				StrictCodecs.optional(At.CODEC, "at", At.NODE).forGetter(Light::at)
		).apply(in, (type, level, seconds, at) -> new Light(level, seconds, at)));

		@Override public String type() { return "light"; }
	}

	/** A camera shake. */
	record Shake(float pixels, float seconds, At at) implements EffectStep {

		/**
		 * pixels may be 0, while seconds has a floor of 0.05, like Light's.
		 */
		static final MapCodec<Shake> MAP_CODEC = RecordCodecBuilder.mapCodec(in -> in.group(
				typeField("shake"),
				StrictCodecs.optional(Codec.floatRange(0F, 4F), "pixels", 0.3F).forGetter(Shake::pixels),
				StrictCodecs.optional(Codec.floatRange(0.05F, 5F), "seconds", 0.3F).forGetter(Shake::seconds),
				StrictCodecs.optional(At.CODEC, "at", At.NODE).forGetter(Shake::at)
		).apply(in, (type, pixels, seconds, at) -> new Shake(pixels, seconds, at)));

		@Override public String type() { return "shake"; }
	}

	/** Emission for a fixed number of seconds. */
	record Emit(float seconds, At at) implements EffectStep {

		/**
		 * seconds must lie in 0.05..30, with 1 by default.
		 */
		static final MapCodec<Emit> MAP_CODEC = RecordCodecBuilder.mapCodec(in -> in.group(
				typeField("emit"),
				StrictCodecs.optional(Codec.floatRange(0.05F, 30F), "seconds", 1F).forGetter(Emit::seconds),
				StrictCodecs.optional(At.CODEC, "at", At.NODE).forGetter(Emit::at)
		).apply(in, (type, seconds, at) -> new Emit(seconds, at)));

		@Override public String type() { return "emit"; }
	}

	/** A ripple of the given strength. */
	record Ripple(float strength, At at) implements EffectStep {

		static final MapCodec<Ripple> MAP_CODEC = RecordCodecBuilder.mapCodec(in -> in.group(
				typeField("ripple"),
				StrictCodecs.optional(Codec.floatRange(0F, 4F), "strength", 0.5F).forGetter(Ripple::strength),
				StrictCodecs.optional(At.CODEC, "at", At.NODE).forGetter(Ripple::at)
		).apply(in, (type, strength, at) -> new Ripple(strength, at)));

		@Override public String type() { return "ripple"; }
	}

	/**
	 * Each key must equal its record's type() string, since encode looks the codec up by that
	 * value. Map.of keeps no order, so the known types in error messages may be listed in any
	 * order.
	 */
	Map<String, MapCodec<? extends EffectStep>> TYPES = Map.of(
			"particles", StrictCodecs.closed(Particles.MAP_CODEC),
			"sound", StrictCodecs.closed(Sound.MAP_CODEC),
			"light", StrictCodecs.closed(Light.MAP_CODEC),
			"shake", StrictCodecs.closed(Shake.MAP_CODEC),
			"emit", StrictCodecs.closed(Emit.MAP_CODEC),
			"ripple", StrictCodecs.closed(Ripple.MAP_CODEC));

	Codec<EffectStep> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<Pair<EffectStep, T>> decode(DynamicOps<T> ops, T input) {
			// Fails at once if the input is not a map, and lists every known type when "type" is
			// absent.
			return ops.getMap(input).flatMap(map -> {
				T typeValue = map.get("type");
				if (typeValue == null)
					return DataResult.error(() -> "An effect step needs a \"type\": one of "
							+ String.join(", ", TYPES.keySet()));
				// A type value that is not a string fails here, before any lookup.
				return ops.getStringValue(typeValue).flatMap(type -> {
					MapCodec<? extends EffectStep> codec = TYPES.get(type);
					if (codec == null)
						return DataResult.error(() -> "Unknown effect step type \"" + type
								+ "\", known: " + String.join(", ", TYPES.keySet()));
					// The chosen codec gets the whole map, "type" included, which its typeField
					// reads; the pair's second value is the unchanged input.
					return codec.decode(ops, map).map(step -> Pair.of(step, input));
				});
			});
		}

		@Override
		public <T> DataResult<T> encode(EffectStep step, DynamicOps<T> ops, T prefix) {
			// The cast holds because each TYPES entry is keyed by the type() its records return.
			@SuppressWarnings("unchecked")
			MapCodec<EffectStep> codec = (MapCodec<EffectStep>) TYPES.get(step.type());
			// The record codec writes "type" as well, through typeField's constant getter.
			return codec.encoder().encode(step, ops, prefix);
		}
	};

	private static <S extends EffectStep> RecordCodecBuilder<S, String> typeField(String type) {
		// The getter ignores the step and returns the fixed string, so encoding always writes the
		// kind's name. Decoding accepts the key as any string, and each apply lambda drops it.
		return Codec.STRING.fieldOf("type").forGetter(step -> type);
	}
}

/*
 * Loads effect definitions and particle styles from JSON resources in two phases. load() lists
 * every .json file under the two directories, decodes each with its codec and gathers the fully
 * valid ones into an immutable Prepared snapshot. apply() then puts that snapshot into the static
 * maps the lookups read. Nothing changes for readers until apply() runs, and a failed file never
 * blocks the others.
 */
package com.galtaria.diegesis.impl.client.fx;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.client.ParticleStyle;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.scene.fx.EffectDefinition;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Effects and particle styles, read from resources under {@code diegesis/effects} and
 * {@code diegesis/particles}.
 *
 * <p>Strict like everything else here: a broken file is logged and left out.
 */
public final class FxLibrary {
	private FxLibrary() {}

	private static final String EFFECT_DIR = "diegesis/effects";
	private static final String PARTICLE_DIR = "diegesis/particles";

	/**
	 * Sprites, either as a list of ids or as a run of numbered frames; at least one is required.
	 */
	private static final Codec<List<Identifier>> SPRITES = Codec.either(Identifier.CODEC.listOf(), Frames.CODEC)
			.comapFlatMap(
					either -> {
						// Both JSON shapes become one list. Only an explicit empty list can fail
						// here, because a frame run has a count of at least 1. Encoding always
						// writes the plain list form.
						List<Identifier> sprites = either.map(list -> list, Frames::sprites);
						return sprites.isEmpty()
								? DataResult.error(() -> "A particle style needs at least one sprite")
								: DataResult.success(sprites);
					},
					Either::left);

	/**
	 * A run of sprites named by a base and a frame count: {@code base_0} up to {@code base_(count-1)}.
	 */
	private record Frames(Identifier base, int count) {
		/**
		 * The count is limited to 1 through 64, so a run yields that many sprites.
		 */
		static final Codec<Frames> CODEC = StrictCodecs.record(instance -> instance.group(
				Identifier.CODEC.fieldOf("base").forGetter(Frames::base),
				Codec.intRange(1, 64).fieldOf("count").forGetter(Frames::count)
		).apply(instance, Frames::new));

		List<Identifier> sprites() {
			// Suffixes start at 0 and keep the base's namespace: base ns:drop with count 3 gives
			// ns:drop_0, ns:drop_1 and ns:drop_2.
			return IntStream.range(0, count)
					.mapToObj(i -> Identifier.fromNamespaceAndPath(
							base.getNamespace(), base.getPath() + "_" + i))
					.toList();
		}
	}

	/** The builder's defaults, used for fields a particle style leaves out. */
	private static final ParticleStyle DEFAULTS = ParticleStyle.builder(
			Identifier.fromNamespaceAndPath("minecraft", "generic_0")).build();

	/**
	 * Only sprites is required. Omitted color, size, life, gravity and drag take the builder's
	 * defaults, the other fields take the literals given here, and a missing surface becomes null
	 * in the style.
	 */
	public static final Codec<ParticleStyle> PARTICLE_CODEC = StrictCodecs.record(instance -> instance.group(
			SPRITES.fieldOf("sprites").forGetter(ParticleStyle::sprites),
			StrictCodecs.optional(Visual.COLOR, "color", DEFAULTS.color()).forGetter(ParticleStyle::color),
			StrictCodecs.optional(StrictCodecs.RANGE, "size", DEFAULTS.size()).forGetter(ParticleStyle::size),
			StrictCodecs.optional(StrictCodecs.RANGE, "life", DEFAULTS.life()).forGetter(ParticleStyle::life),
			StrictCodecs.optional(Codec.FLOAT, "gravity", DEFAULTS.gravity()).forGetter(ParticleStyle::gravity),
			StrictCodecs.optional(Codec.floatRange(0, 1), "drag", DEFAULTS.drag()).forGetter(ParticleStyle::drag),
			StrictCodecs.optional(Codec.BOOL, "emissive", false).forGetter(ParticleStyle::emissive),
			StrictCodecs.optional(Codec.BOOL, "stretch", false).forGetter(ParticleStyle::stretch),
			StrictCodecs.optional(Codec.floatRange(0, 20), "grow", 1f).forGetter(ParticleStyle::grow),
			StrictCodecs.optional(Codec.BOOL, "fade", true).forGetter(ParticleStyle::fade),
			StrictCodecs.optional(Codec.floatRange(0, 16), "wobble", 0f).forGetter(ParticleStyle::wobble),
			StrictCodecs.optional(Codec.floatRange(0, 1), "fade_in", 0f).forGetter(ParticleStyle::fadeIn),
			StrictCodecs.optional(Identifier.CODEC, "surface").forGetter(s -> Optional.ofNullable(s.surface()))
	).apply(instance, (sprites, color, size, life, gravity, drag, emissive, stretch, grow, fade, wobble, fadeIn, surface) ->
			new ParticleStyle(sprites, color, size, life, gravity, drag, emissive, stretch, grow, fade, wobble, fadeIn, surface.orElse(null))));

	/**
	 * Swapped wholesale on reload, from a fully parsed snapshot, so readers never see a half-loaded library.
	 */
	private static volatile Map<Identifier, EffectDefinition> effects = Map.of();
	private static volatile Map<Identifier, ParticleStyle> particles = Map.of();

	public record Prepared(Map<Identifier, EffectDefinition> effects, Map<Identifier, ParticleStyle> particles) {}

	/**
	 * Parses every file into a fresh snapshot, without installing it.
	 */
	public static Prepared load(ResourceManager manager) {
		Map<Identifier, EffectDefinition> loadedEffects = new HashMap<>();
		Map<Identifier, ParticleStyle> loadedParticles = new HashMap<>();

		read(manager, EFFECT_DIR, EffectDefinition.CODEC, "Effect", loadedEffects::put);
		read(manager, PARTICLE_DIR, PARTICLE_CODEC, "Particle style", loadedParticles::put);

		// The maps are immutable copies, so the installed snapshot cannot change through the maps
		// it was built from.
		return new Prepared(Map.copyOf(loadedEffects), Map.copyOf(loadedParticles));
	}

	private static <T> void read(ResourceManager manager, String dir, Codec<T> codec, String what, BiConsumer<Identifier, T> sink) {
		// Files are chosen by the .json suffix alone, across every namespace the resource manager
		// lists.
		Map<Identifier, Resource> files = manager.listResources(dir, path -> path.getPath().endsWith(".json"));
		files.forEach((file, resource) -> {
			// The id drops the directory, its slash and the extension. For example,
			// ns:diegesis/effects/splash/big.json becomes ns:splash/big, cutting 16 + 1 characters
			// in front and 5 at the end.
			Identifier id = Identifier.fromNamespaceAndPath(
					file.getNamespace(),
					file.getPath().substring(dir.length() + 1, file.getPath().length() - ".json".length()));

			try (Reader reader = resource.openAsReader()) {
				JsonElement json = JsonParser.parseReader(reader);
				// resultOrPartial logs the error and can still hand back a partial value. The
				// filter drops any value whose result carries an error, so only fully valid files
				// reach the sink.
				DataResult<T> result = codec.parse(JsonOps.INSTANCE, json);
				// Skip a broken file, keep the others; the error is logged.
				result.resultOrPartial(error -> DiegesisMod.LOGGER.error("{} {} ({}) is broken: {}", what, id, file, error))
						.filter(value -> result.error().isEmpty())
						.ifPresent(value -> sink.accept(id, value));
			} catch (Exception exception) {
				// Read and JSON syntax failures land here and are logged with the stack trace; the
				// file is skipped, as with a decode error.
				DiegesisMod.LOGGER.error("Could not read {} {} ({})", what.toLowerCase(Locale.ROOT), id, file, exception);
			}
		});
	}

	/** Installs a parsed snapshot. */
	public static void apply(Prepared prepared) {
		// Each field takes the already built map in a single reference write.
		effects = prepared.effects();
		particles = prepared.particles();
	}

	public static EffectDefinition effect(Identifier id) {
		// Returns null for an id with no valid file, or before the first apply().
		return effects.get(id);
	}

	public static ParticleStyle particle(Identifier id) {
		return particles.get(id);
	}

	public static int effectCount() {
		// This is the size of the installed snapshot, which is zero before the first apply().
		return effects.size();
	}

	public static int particleCount() {
		return particles.size();
	}
}

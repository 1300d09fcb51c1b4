/*
 * Keeps static, client-side lookup tables keyed by ResourceLocation, which setup code fills and
 * rendering and station code query later. Concurrent collections back every table, so registration
 * and lookup need no external locking. Behaviours, particles and effects reject a duplicate id
 * with IllegalStateException, while scenes and liquids overwrite and models merge into a set. The
 * static initializer seeds the vanilla liquid looks and turns each built-in particle style into an
 * effect of the same id, so registering an effect under a built-in particle id throws.
 */
package com.galtaria.diegesis.impl.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.EffectHandler;
import com.galtaria.diegesis.api.client.LiquidLook;
import com.galtaria.diegesis.api.client.ParticleStyle;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.scene.SceneDefinition;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side registries for station behaviours, code scenes, extra models,
 * effects, particle styles, liquid looks and child screens.
 */
public final class ClientRegistry {
	private static final Map<ResourceLocation, StationBehavior.Factory> BEHAVIORS = new ConcurrentHashMap<>();

	private static final Map<ResourceLocation, SceneDefinition> SCENES = new ConcurrentHashMap<>();

	private static final Set<ResourceLocation> MODELS = ConcurrentHashMap.newKeySet();

	private static final Map<ResourceLocation, EffectHandler> EFFECTS = new ConcurrentHashMap<>();

	/**
	 * Seeded with a copy of the built-in styles. It is declared before the static block, which
	 * reads its keys.
	 */
	private static final Map<ResourceLocation, ParticleStyle> PARTICLES =
			new ConcurrentHashMap<>(DiegesisParticles.builtIn());

	private static final Map<ResourceLocation, LiquidLook> LIQUIDS = new ConcurrentHashMap<>();
	/**
	 * Returned by liquid for a null or unregistered fluid.
	 */
	private static final LiquidLook UNKNOWN_LIQUID = LiquidLook.of(0xB0A0A0A0);

	static {
		// Built-in looks for the vanilla liquids.
		LIQUIDS.put(ResourceLocation.withDefaultNamespace("water"), LiquidLook.of(0xD03F76E4));
		// Lava is the only built-in look made with the full constructor, with a sprite and a true
		// flag, rather than LiquidLook.of.
		LIQUIDS.put(ResourceLocation.withDefaultNamespace("lava"),
				new LiquidLook(0xFFFFFFFF, LiquidLook.LAVA_SPRITE, true));
		LIQUIDS.put(ResourceLocation.withDefaultNamespace("milk"), LiquidLook.of(0xF0F4F1E8));
		// Every built-in particle style is also an effect, with an optional
		// count (12 by default) and colour.
		PARTICLES.keySet().forEach(id -> EFFECTS.put(id, (view, node, data) ->
				view.spawnParticles(id, node, data.contains("count") ? data.getInt("count") : 12, data.getInt("color"))));
	}

	/** Predicates that mark a screen as part of the station interaction. */
	private static final List<Predicate<Screen>> CHILD_SCREENS =
			new CopyOnWriteArrayList<>();

	/**
	 * Only static members, so no instances.
	 */
	private ClientRegistry() {
	}

	public static void registerChildScreen(Predicate<Screen> test) {
		CHILD_SCREENS.add(test);
	}

	public static boolean isChildScreen(Screen screen) {
		// A null screen is never a child screen, and no predicate runs for it.
		if (screen == null) return false;
		// A CopyOnWriteArrayList iterates a snapshot, so adding a predicate during this loop is
		// not seen until the next call. The first predicate that matches ends the search.
		for (var test : CHILD_SCREENS) {
			try {
				if (test.test(screen)) return true;
			} catch (RuntimeException ignored) {
				// a failing test counts as no match
			}
		}
		return false;
	}

	/**
	 * Only particles present when the class initialised got an automatic effect, so a style
	 * registered here gets none.
	 */
	public static void registerParticle(ResourceLocation id, ParticleStyle style) {
		// putIfAbsent checks and inserts in one step, so two racing registrations of the same id
		// cannot both succeed.
		if (PARTICLES.putIfAbsent(id, style) != null) {
			throw new IllegalStateException("Particle " + id + " is registered twice");
		}
	}

	public static void registerLiquid(ResourceLocation id, LiquidLook look) {
		// A plain put, so a later call replaces an earlier look, including the built-in water,
		// lava and milk.
		LIQUIDS.put(id, look);
	}

	public static ParticleStyle particle(ResourceLocation id) {
		// Returns null for an unknown id, unlike liquid, which falls back.
		return PARTICLES.get(id);
	}

	/** Never null: a missing or unknown liquid gets a neutral fallback look. */
	public static LiquidLook liquid(ResourceLocation fluid) {
		return fluid == null ? UNKNOWN_LIQUID : LIQUIDS.getOrDefault(fluid, UNKNOWN_LIQUID);
	}

	public static void registerBehavior(ResourceLocation station, StationBehavior.Factory factory) {
		if (BEHAVIORS.putIfAbsent(station, factory) != null) {
			throw new IllegalStateException("Station " + station + " already has a behaviour");
		}
	}

	public static void registerScene(ResourceLocation id, SceneDefinition scene) {
		// A later registration under the same id replaces the earlier scene.
		SCENES.put(id, scene);
	}

	public static void registerModel(ResourceLocation model) {
		MODELS.add(model);
	}

	public static void registerEffect(ResourceLocation id, EffectHandler handler) {
		if (EFFECTS.putIfAbsent(id, handler) != null) {
			throw new IllegalStateException("Effect " + id + " is registered twice");
		}
	}

	public static Optional<StationBehavior.Factory> behavior(ResourceLocation station) {
		return Optional.ofNullable(BEHAVIORS.get(station));
	}

	public static Optional<SceneDefinition> codeScene(ResourceLocation id) {
		return Optional.ofNullable(SCENES.get(id));
	}

	public static Set<ResourceLocation> extraModels() {
		// Returns an immutable snapshot, so models registered after this call do not appear in it.
		return Set.copyOf(MODELS);
	}

	public static Optional<EffectHandler> effect(ResourceLocation id) {
		return Optional.ofNullable(EFFECTS.get(id));
	}
}

/*
 * Loads scene definitions and meshes on each resource reload and answers scene lookups between
 * reloads. The prepare step reads meshes, then node templates, then every scene JSON, expanding
 * template references before decoding each scene with the scene codec. The apply step publishes
 * both results, clears the shape caches built from meshes, and notifies stations. The
 * preparedMeshes field carries meshes from prepare to apply, so one reload's prepare must finish
 * before its apply runs. Lookups fall back to code-registered scenes when no data scene has the
 * id.
 */
package com.galtaria.diegesis.impl.client.scene;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.impl.client.ClientRegistry;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.diegesis.impl.client.mesh.ItemShapes;
import com.galtaria.diegesis.impl.client.mesh.Mesh;
import com.galtaria.diegesis.impl.client.mesh.MeshLibrary;
import com.galtaria.diegesis.impl.scene.NodeTemplates;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * The runtime registry of scene definitions, loaded from {@code diegesis/scenes/*.json} resource files.
 *
 * <p>It is a {@link SimplePreparableReloadListener}: {@link #prepare} parses every file, and
 * {@link #apply} swaps the immutable result in. A scene file that fails to parse is logged and
 * skipped — the rest still load.
 */
public final class SceneLibrary extends SimplePreparableReloadListener<Map<ResourceLocation, SceneDefinition>> {

	/**
	 * Single shared instance; the constructor is private, so every reader sees the same snapshot.
	 */
	public static final SceneLibrary INSTANCE = new SceneLibrary();

	/** Reload-listener id. */
	public static final ResourceLocation ID = DiegesisMod.id("scenes");

	private static final String SCENE_DIR = "diegesis/scenes";
	private static final String MODEL_DIR = "models/diegesis";
	/**
	 * Always replaced as a whole, never mutated, so a reader on another thread sees either the old
	 * or the new map.
	 */
	private volatile Map<ResourceLocation, SceneDefinition> scenes = Map.of();
	/**
	 * Meshes are held here because prepare's result type only carries scenes; apply reads this
	 * field back.
	 */
	private volatile Map<ResourceLocation, Mesh> preparedMeshes = Map.of();

	private SceneLibrary() {
	}

	/** The scene for {@code id} — a data-driven one, else a code scene from {@link ClientRegistry} — or {@code null}. */
	public SceneDefinition scene(final ResourceLocation id) {
		final SceneDefinition data = scenes.get(id);
		// A data-driven scene takes precedence over a code scene with the same id.
		return data != null ? data : ClientRegistry.codeScene(id).orElse(null);
	}

	@Override
	protected Map<ResourceLocation, SceneDefinition> prepare(final ResourceManager manager, final ProfilerFiller profiler) {
		final Map<ResourceLocation, SceneDefinition> out = new HashMap<>();
		preparedMeshes = MeshLibrary.load(manager);
		// All templates are loaded before any scene is expanded, so a scene can reference any
		// template whatever the listing order.
		final Map<ResourceLocation, JsonObject> templates = loadTemplates(manager);
		final Map<ResourceLocation, Resource> found =
				manager.listResources(SCENE_DIR, path -> path.getPath().endsWith(".json"));
		found.forEach((file, resource) -> {
			// Drops the directory prefix, its slash and the extension, so
			// "diegesis/scenes/kitchen/oven.json" becomes "kitchen/oven" in the file's namespace.
			final String path = file.getPath().substring(SCENE_DIR.length() + 1, file.getPath().length() - ".json".length());
			final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
			try (Reader reader = resource.openAsReader()) {
				final JsonElement json = JsonParser.parseReader(reader);
				// If expansion fails, flatMap skips the codec and the expansion error flows
				// through.
				final DataResult<SceneDefinition> parsed = NodeTemplates.expand(json, templates::get)
						.flatMap(expanded -> SceneDefinition.CODEC.parse(JsonOps.INSTANCE, expanded));
				// The error is logged even when the codec recovered a partial scene; the filter
				// then rejects any result that carries an error, so only fully valid scenes are
				// registered.
				parsed.resultOrPartial(err -> DiegesisMod.LOGGER.error("Scene {} ({}) is broken: {}", id, file, err))
						.filter(scene -> parsed.error().isEmpty())
						.ifPresent(scene -> out.put(id, scene));
			} catch (final Exception e) {
				// Read failures and JSON syntax errors land here and skip only this file.
				DiegesisMod.LOGGER.error("Could not read scene {} ({})", id, file, e);
			}
		});
		return out;
	}

	/** The node templates ({@code diegesis/nodes/<path>.json}) that scenes may reference, by id. */
	private static Map<ResourceLocation, JsonObject> loadTemplates(final ResourceManager manager) {
		final Map<ResourceLocation, JsonObject> templates = new HashMap<>();
		final String dir = "diegesis/nodes";
		manager.listResources(dir, path -> path.getPath().endsWith(".json")).forEach((file, resource) -> {
			// Same id rule as scenes: "diegesis/nodes/a/b.json" becomes "a/b".
			final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
					file.getPath().substring(dir.length() + 1, file.getPath().length() - ".json".length()));
			try (Reader reader = resource.openAsReader()) {
				final JsonElement json = JsonParser.parseReader(reader);
				// Arrays and primitives are rejected because templates are stored as JsonObject.
				if (json.isJsonObject()) {
					templates.put(id, json.getAsJsonObject());
				} else {
					DiegesisMod.LOGGER.error("Node template {} ({}) is not a JSON object", id, file);
				}
			} catch (final Exception e) {
				DiegesisMod.LOGGER.error("Could not read node template {} ({})", id, file, e);
			}
		});
		return templates;
	}

	@Override
	protected void apply(final Map<ResourceLocation, SceneDefinition> prepared, final ResourceManager manager, final ProfilerFiller profiler) {
		// An immutable copy, so the HashMap built during prepare is never shared with readers.
		scenes = Map.copyOf(prepared);
		// New meshes must be installed before the caches below are cleared, or a rebuild could
		// read the old meshes.
		MeshLibrary.INSTANCE.apply(preparedMeshes);
		// Shape caches are built from the meshes; drop them so they are rebuilt against the new ones.
		DefaultColliders.clearCache();
		PlacedShape.clearCache();
		ItemShapes.clearCache();
		DiegesisMod.LOGGER.info("Loaded {} Diegesis scenes, {} meshes", prepared.size(), preparedMeshes.size());
		// Stations are told last, once scenes, meshes and caches all reflect the reload.
		ClientStations.get().onScenesReloaded();
	}

	/**
	 * The model ids to load: {@code models/diegesis/**} plus anything from
	 * {@link ClientRegistry#extraModels}. Returned as model paths (no {@code models/} prefix, no extension).
	 */
	public static Set<ResourceLocation> modelsToLoad(final ResourceManager manager) {
		// Reads straight from the resource manager, not from loaded scenes;
		// "models/diegesis/pot.json" becomes "diegesis/pot", keeping the "diegesis/" part.
		final Set<ResourceLocation> out = manager
				.listResources(MODEL_DIR, path -> path.getPath().endsWith(".json")).keySet().stream()
				.map(file -> ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
						file.getPath().substring("models/".length(), file.getPath().length() - ".json".length())))
				.collect(Collectors.toSet());
		// The set absorbs any id that is both listed and registered.
		out.addAll(ClientRegistry.extraModels());
		return out;
	}

	/** Every model id referenced by any loaded scene, without duplicates. */
	public List<ResourceLocation> usedModels() {
		// Only the current data-scene snapshot is scanned; code scenes from ClientRegistry are not
		// included.
		return scenes.values().stream()
				.flatMap(scene -> {
					final List<ResourceLocation> ids = new ArrayList<>();
					scene.forEachNode(node -> {
						// Each node may contribute its visual model and its control's base model;
						// either may be absent.
						node.visual().flatMap(v -> v.model()).ifPresent(ids::add);
						node.control().flatMap(c -> c.base()).flatMap(v -> v.model()).ifPresent(ids::add);
					});
					return ids.stream();
				})
				.distinct()
				.toList();
	}
}

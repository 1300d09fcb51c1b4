// Stand-in for Minecraft's Registry: only what this project calls.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T>, HolderLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation fallback;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();
    /** NeoForge's data maps: each map's values by the id of the entry they are for. */
    private final Map<ResourceLocation, JsonObject> dataMaps = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation fallback) {
        this.key = key;
        this.fallback = fallback;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) {
        return byId.containsKey(id) || fallback == null ? byId.get(id) : byId.get(fallback);
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public HolderLookup<T> asLookup() {
        return this;
    }

    /** The value written as its id. */
    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> byId.containsKey(id) ? DataResult.success(byId.get(id))
                : DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id), this::getKey);
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Stream<T> stream() {
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }

    public boolean isIn(TagKey<T> tag, T value) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return tags.getOrDefault(tag, Set.of()).stream().map(Holder::direct).toList();
    }

    public Optional<Set<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    /** Binds the tags the data packs define, in place of those bound before. */
    public void bindTags(Map<TagKey<T>, Set<T>> bound) {
        tags.clear();
        tags.putAll(bound);
    }

    /** The value a NeoForge data map gives the entry, as its file writes it; null when it gives none. */
    public JsonElement getData(ResourceLocation map, T value) {
        JsonObject values = dataMaps.get(map);
        return values == null ? null : values.get(String.valueOf(getKey(value)));
    }

    /** Binds the data maps the data packs define, in place of those bound before. */
    public void bindDataMaps(Map<ResourceLocation, JsonObject> bound) {
        dataMaps.clear();
        dataMaps.putAll(bound);
    }
}

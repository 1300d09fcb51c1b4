// Stand-in for Minecraft's Registry: only what this project calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Values by id, in the order they were registered. */
public class Registry<T> implements HolderLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new LinkedHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + registry.key.location());
        registry.byId.put(id, value);
        registry.ids.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /** Sets which values each tag holds, as loading the data's tags does. */
    public void bindTags(Map<TagKey<T>, List<T>> tags) {
        this.tags.clear();
        tags.forEach((tag, values) -> this.tags.put(tag, Set.copyOf(values)));
    }

    public boolean is(TagKey<T> tag, T value) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }

    public HolderLookup<T> asLookup() {
        return this;
    }

    /** The value written as its id. */
    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> getOptional(id).map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id)), this::getKey);
    }
}

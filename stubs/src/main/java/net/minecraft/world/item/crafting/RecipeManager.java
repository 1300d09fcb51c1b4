// Stand-in for Minecraft's RecipeManager: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The loaded recipes, kept by id and matched in the order they came. */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);

    private final HolderLookup.Provider registries;
    private Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /**
     * Reads the data packs' recipe JSON, by id: each through the codec of the serializer its "type"
     * names, into a holder. A recipe that cannot be read is logged and left out; the read ones replace
     * the recipes held before.
     */
    public void apply(Map<ResourceLocation, JsonElement> json, ResourceManager resources, ProfilerFiller profiler) {
        List<RecipeHolder<?>> read = new ArrayList<>();
        json.forEach((id, recipe) -> {
            try {
                Recipe.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), recipe)
                        .resultOrPartial(error -> LOGGER.error("Parsing error loading recipe {}: {}", id, error))
                        .ifPresent(value -> read.add(new RecipeHolder<>(id, value)));
            } catch (RuntimeException broken) {
                LOGGER.error("Parsing error loading recipe {}", id, broken);
            }
        });
        replaceRecipes(read);
        LOGGER.info("Loaded {} recipes", read.size());
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> all) {
        byName = new LinkedHashMap<>();
        all.forEach(holder -> byName.put(holder.id(), holder));
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> holder : byName.values()) {
            if (holder.value().getType() == type) found.add((RecipeHolder<T>) holder);
        }
        return found;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }
}

// Stand-in for Minecraft's RecipeManager: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The loaded recipes, kept by id and matched in the order they came. */
public class RecipeManager {
    private Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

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

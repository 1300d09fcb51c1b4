// Stand-in for Minecraft's RecipeManager: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The loaded recipes, kept in a list and matched in its order. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public void replaceRecipes(Iterable<RecipeHolder<?>> all) {
        recipes.clear();
        all.forEach(recipes::add);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return recipes.stream().filter(r -> r.id().equals(id)).findFirst();
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type) found.add((RecipeHolder<T>) holder);
        }
        return found;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }
}

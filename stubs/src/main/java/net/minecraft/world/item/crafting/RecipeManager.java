// Stand-in for Minecraft's RecipeManager: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The loaded recipes, kept in a list. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public void replaceRecipes(Iterable<RecipeHolder<?>> all) {
        recipes.clear();
        all.forEach(recipes::add);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return recipes.stream().filter(r -> r.id().equals(id)).findFirst();
    }
}

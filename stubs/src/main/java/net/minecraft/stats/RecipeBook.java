// Stand-in for Minecraft's RecipeBook: only what this project calls; the ids of the recipes a player knows.
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

public class RecipeBook {
    protected final Set<ResourceLocation> known = new HashSet<>();

    public void remove(ResourceLocation id) {
        known.remove(id);
    }

    public boolean contains(RecipeHolder<?> recipe) {
        return contains(recipe.id());
    }

    public boolean contains(ResourceLocation id) {
        return known.contains(id);
    }
}

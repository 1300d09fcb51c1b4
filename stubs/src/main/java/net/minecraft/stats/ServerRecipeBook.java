// Stand-in for Minecraft's ServerRecipeBook: only what this project calls.
package net.minecraft.stats;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ServerRecipeBook extends RecipeBook {
    /** Learns the recipes; the count is of those not known before. */
    public int addRecipes(Collection<RecipeHolder<?>> recipes, ServerPlayer player) {
        int added = 0;
        for (RecipeHolder<?> recipe : recipes) {
            if (known.add(recipe.id())) added++;
        }
        return added;
    }

    /** Sends the book to the player's client; no client runs here. */
    public void sendInitialRecipeBook(ServerPlayer player) {
    }
}

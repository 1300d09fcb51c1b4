// Stand-in for Minecraft's RecipeCraftingHolder: only what this project calls.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A block that remembers the recipes it made, to award them to a player. */
public interface RecipeCraftingHolder {
    /** No block here remembers the recipes it made, so there is nothing to award. */
    default void awardUsedRecipes(Player player, List<ItemStack> items) {
    }
}

// Stand-in for Minecraft's MultiPlayerGameMode: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The client's side of the game's rules: applies a click to the open menu. */
public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slot, int button, ClickType type, Player player) {
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slot, button, type, player);
        }
    }

    public void handlePlaceRecipe(int containerId, RecipeHolder<?> recipe, boolean all) {
    }
}

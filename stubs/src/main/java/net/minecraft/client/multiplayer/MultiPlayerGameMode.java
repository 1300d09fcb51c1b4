// Stand-in for Minecraft's MultiPlayerGameMode: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.BlockHitResult;

/** The client's side of the game's rules: applies a click to the open menu. */
public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slot, int button, ClickType type, Player player) {
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slot, button, type, player);
        }
    }

    /** The player uses the held item on a block; the block's own use is the game's, not rebuilt here. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public void handlePlaceRecipe(int containerId, RecipeHolder<?> recipe, boolean all) {
    }
}

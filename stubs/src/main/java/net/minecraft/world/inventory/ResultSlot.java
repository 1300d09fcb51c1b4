// Stand-in for Minecraft's ResultSlot: only what this project calls.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A crafting grid's result: nothing is put in it, and taking what it shows uses one item of each filled cell
 * and teaches a server player the recipe that made it.
 */
public class ResultSlot extends Slot {
    private final CraftingContainer grid;

    public ResultSlot(CraftingContainer grid, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.grid = grid;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        if (player instanceof ServerPlayer server && container instanceof ResultContainer result && result.getRecipeUsed() != null)
            server.awardRecipes(List.of(result.getRecipeUsed()));
        for (int i = 0; i < grid.getContainerSize(); i++) {
            if (!grid.getItem(i).isEmpty()) grid.removeItem(i, 1);
        }
    }
}

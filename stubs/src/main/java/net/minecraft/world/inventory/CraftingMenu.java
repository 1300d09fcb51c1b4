// Stand-in for Minecraft's CraftingMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId) {
        super(null, containerId);
    }

    /** Works out the grid's result after a change; the crafting table's matching is the host's. */
    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player,
            CraftingContainer grid, ResultContainer result, RecipeHolder<CraftingRecipe> last) {
    }
}

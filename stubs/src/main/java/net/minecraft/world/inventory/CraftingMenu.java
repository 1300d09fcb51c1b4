// Stand-in for Minecraft's CraftingMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

/** A crafting table's menu: the result slot, the 3x3 grid, then the player's inventory. No recipes run here. */
public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        SimpleContainer result = new SimpleContainer(1);
        SimpleContainer grid = new SimpleContainer(9);
        addSlot(new Slot(result, 0, 124, 35));
        for (int i = 0; i < 9; i++) addSlot(new Slot(grid, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, (i + 9) % 36, 8 + i % 9 * 18, 84 + i / 9 * 18));
    }

    /** Works out the grid's result after a change; the crafting table's matching is the host's. */
    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player,
            CraftingContainer grid, ResultContainer result, RecipeHolder<CraftingRecipe> last) {
    }
}

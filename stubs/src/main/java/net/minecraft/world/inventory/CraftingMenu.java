// Stand-in for Minecraft's CraftingMenu: only what this project calls.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * A crafting table's menu: the result slot, the 3x3 grid, then the player's inventory. A change in
 * the grid finds the level's crafting recipe for it and shows what it makes in the result slot,
 * where the menu's access holds a level.
 */
public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer grid = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer result = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new ResultSlot(grid, result, 0, 124, 35));
        for (int i = 0; i < 9; i++) addSlot(new Slot(grid, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, (i + 9) % 36, 8 + i % 9 * 18, 84 + i / 9 * 18));
    }

    @Override
    public void slotsChanged(Container container) {
        // Only a menu whose access holds a level works its result out; the client's has none.
        if (container == grid && access.level() != null) slotChangedCraftingGrid(this, access.level(), player, grid, result, null);
    }

    /** Valid while the crafting table stands and the player is within 8 blocks of it. */
    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.CRAFTING_TABLE);
    }

    /** Closing gives the grid back to the player: into its inventory, dropping what does not fit (the client's menu, with no level, keeps it). */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (access.level() != null)
            for (int i = 0; i < grid.getContainerSize(); i++) player.getInventory().placeItemBackInInventory(grid.removeItem(i, grid.getItem(i).getCount()));
    }

    /**
     * A shift-click: the result to the inventory (the hotbar's end first), the inventory's stack
     * to the grid or else between the main rows and the hotbar, the grid's to the inventory.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoved(player, index, stack -> index < 10 ? moveItemStackTo(stack, 10, 46, index == 0)
                : moveItemStackTo(stack, 1, 10, false) || moveItemStackTo(stack, index < 37 ? 37 : 10, index < 37 ? 46 : 37, false));
    }

    /** Works out the grid's result after a change: what the first crafting recipe the grid matches makes (that recipe kept as used), or nothing. */
    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player,
            CraftingContainer grid, ResultContainer result, RecipeHolder<CraftingRecipe> last) {
        CraftingInput input = grid.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> found = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
        result.setRecipeUsed(found.orElse(null));
        result.setItem(0, found.map(recipe -> recipe.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY));
    }
}

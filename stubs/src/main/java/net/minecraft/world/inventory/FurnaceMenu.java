// Stand-in for Minecraft's FurnaceMenu: only what this project calls.
package net.minecraft.world.inventory;

import java.util.Set;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/** A furnace's menu: input, fuel and result slots of the furnace, then the player's inventory. No smelting runs here. */
public class FurnaceMenu extends AbstractContainerMenu {
    /** The game's fuels among the items here. */
    public static final Set<Item> FUELS = Set.of(Items.COAL, Items.OAK_LOG);

    private final Level level;
    private final Container furnace;

    public FurnaceMenu(int containerId, Inventory inventory, Container furnace) {
        super(MenuType.FURNACE, containerId);
        this.level = inventory.player.level();
        this.furnace = furnace;
        addSlot(new Slot(furnace, 0, 56, 17));
        addSlot(new Slot(furnace, 1, 56, 53));
        addSlot(new Slot(furnace, 2, 116, 35));
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, (i + 9) % 36, 8 + i % 9 * 18, 84 + i / 9 * 18));
    }

    /** Valid while the furnace's container is. */
    @Override
    public boolean stillValid(Player player) {
        return furnace.stillValid(player);
    }

    /**
     * A shift-click: the furnace's slots to the inventory (the result from the hotbar's end), an
     * inventory stack a smelting recipe takes to the input, a fuel to the fuel slot, anything else
     * between the main rows and the hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoved(player, index, stack -> index < 3 ? moveItemStackTo(stack, 3, 39, index == 2)
                : level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), level).isPresent()
                ? moveItemStackTo(stack, 0, 1, false)
                : FUELS.contains(stack.getItem()) ? moveItemStackTo(stack, 1, 2, false)
                : moveItemStackTo(stack, index < 30 ? 30 : 3, index < 30 ? 39 : 30, false));
    }
}

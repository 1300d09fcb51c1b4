// Stand-in for Minecraft's FurnaceMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A furnace's menu: input, fuel and result slots of the furnace, then the player's inventory. No smelting runs here. */
public class FurnaceMenu extends AbstractContainerMenu {
    public FurnaceMenu(int containerId, Inventory inventory, Container furnace) {
        super(MenuType.FURNACE, containerId);
        addSlot(new Slot(furnace, 0, 56, 17));
        addSlot(new Slot(furnace, 1, 56, 53));
        addSlot(new Slot(furnace, 2, 116, 35));
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, (i + 9) % 36, 8 + i % 9 * 18, 84 + i / 9 * 18));
    }
}

// Stand-in for Minecraft's InventoryMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The menu over a player's own inventory: its slots show the inventory's 41 slots in order. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < inventory.getContainerSize(); i++) addSlot(new Slot(inventory, i, 0, 0));
    }
}

// Stand-in for Minecraft's SimpleMenuProvider: only what this project calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;

/** A menu provider that makes its menu with the constructor it was given. */
public class SimpleMenuProvider implements MenuProvider {
    private final MenuConstructor constructor;

    public SimpleMenuProvider(MenuConstructor constructor) {
        this.constructor = constructor;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return constructor.createMenu(containerId, inventory, player);
    }
}

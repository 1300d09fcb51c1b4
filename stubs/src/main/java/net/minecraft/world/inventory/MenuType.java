// Stand-in for Minecraft's MenuType: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

/** A kind of menu, made from a container id and the player's inventory. */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(
            (id, inventory) -> new CraftingMenu(id, inventory, ContainerLevelAccess.create(null, null)));
    public static final MenuType<FurnaceMenu> FURNACE = new MenuType<>(
            (id, inventory) -> new FurnaceMenu(id, inventory, new SimpleContainer(3)));

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}

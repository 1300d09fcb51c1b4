package com.galtaria.diegesis.api.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

/**
 * Client access to a station that has opened a menu — the handler to render and
 * its inputs to send to the server.
 */
public interface MenuAccess {

    /** The handler for the open menu. */
    AbstractContainerMenu handle();

    /** Ticks the menu has been open. */
    int ticksOpen();

    /** A slot click of the given vanilla kind and button. */
    void click(int slot, int button, ClickType type);

    /** Shift-click one of the player's own main-inventory slots across. */
    void quickMoveFromInventory(int slot);

    /** A menu button, for menus that use the button protocol. */
    void pressButton(int id);

    /** Place a recipe into the menu; does nothing unless overridden. */
    default void placeRecipe(ResourceLocation recipe, boolean all) {}
}

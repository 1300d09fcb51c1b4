/*
 * Extends KitchenBoard with dirtiness, a count of food cuts, splitting food and telling a player
 * the block is dirty. handson$refuses combines the food component check with handson$isDirty.
 */
package com.galtaria.handson_delight.station;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A chopping block that can get dirty, as the stump reads it.
 */
public interface KitchenStump extends KitchenBoard {

    boolean handson$isDirty();

    int handson$foodCuts();

    boolean handson$split(ItemStack food, Player player);

    void handson$tellDirty(Player player);

    /** Food is refused while the block is dirty. */
    default boolean handson$refuses(ItemStack stack) {
        // The food check comes first, so handson$isDirty is only asked about food, and non-food
        // items are never refused here.
        return stack.has(DataComponents.FOOD) && handson$isDirty();
    }

    /** The stump side of an object, or null. */
    static KitchenStump of(Object entity) {
        // Accepts any object and returns null for a non-stump or null.
        return entity instanceof KitchenStump stump ? stump : null;
    }
}

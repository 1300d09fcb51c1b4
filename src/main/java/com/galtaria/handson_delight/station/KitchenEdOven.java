/*
 * Presents an oven block entity through slot, cook time, heat, award and sync methods that an
 * implementing class supplies.
 */
package com.galtaria.handson_delight.station;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * An oven block entity, as the station sees it.
 */
public interface KitchenEdOven {
    ItemStack handson$item(int slot);

    void handson$setItem(int slot, ItemStack stack);

    int handson$cookTime();

    void handson$setCookTime(int cookTime);

    int handson$cookTimeTotal();

    boolean handson$isHeated();

    void handson$award(Player player);

    void handson$sync();

    /** The block entity this is implemented on. */
    default BlockEntity handson$entity() {
        // The cast succeeds only when the implementing object is itself a BlockEntity; on any
        // other implementer it throws ClassCastException.
        return (BlockEntity) this;
    }
}

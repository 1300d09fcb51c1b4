/*
 * Adjusts a dish's cook time for the stove it is cooked on. Only the one stove block, matched by
 * registry key, halves the time, and only for dishes whose item namespace is in FAST.
 */
package com.galtaria.handson_delight.station;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Twilight Delight's {@code maze_stove}: it cooks Twilight Forest's and Twilight Delight's
 * own dishes in half the time.
 */
public final class MazeStove {
    private static final ResourceLocation BLOCK = ResourceLocation.fromNamespaceAndPath("twilightdelight", "maze_stove");

    /** The namespaces of the dishes the stove cooks faster. */
    private static final Set<String> FAST = Set.of("twilightforest", "twilightdelight");

    private MazeStove() {}

    /** The cook time on this stove: halved for a dish of the forest on the maze stove,
     *  unchanged otherwise. */
    public static int ticks(BlockState stove, ItemStack dish, int ticks) {
        // An empty dish or any other block keeps the given time.
        if (dish.isEmpty() || !BuiltInRegistries.BLOCK.getKey(stove.getBlock()).equals(BLOCK)) {
            return ticks;
        }
        // Integer division rounds down: 200 ticks become 100, and 201 also become 100.
        return FAST.contains(BuiltInRegistries.ITEM.getKey(dish.getItem()).getNamespace()) ? ticks / 2 : ticks;
    }
}

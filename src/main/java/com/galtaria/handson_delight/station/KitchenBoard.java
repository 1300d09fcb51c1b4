/*
 * Describes a kitchen board block entity that the station drives directly, beyond what BoardLayers
 * gives. It covers one stored stack waiting to be carved, a carving flag, a stack limit, carve and
 * cut actions, and the entity itself. of reaches it with a plain cast, so a block entity counts as
 * a board only when its own class implements this interface.
 */
package com.galtaria.handson_delight.station;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A kitchen board as seen from our station.
 */
public interface KitchenBoard extends BoardLayers {
    /**
     * The item waiting to be carved.
     *
     * @return the stored stack
     */
    ItemStack handson$stored();

    /**
     * Sets what waits to be carved.
     *
     * @param carving the stack
     */
    void handson$store(ItemStack carving);

    /**
     * Whether the board is carving.
     *
     * @return {@code true} while carving
     */
    boolean handson$isCarving();

    /**
     * Sets whether the board is carving.
     *
     * @param carving the value
     */
    void handson$setCarving(boolean carving);

    /**
     * The most the board holds of the stored item.
     *
     * @return the maximum stack size
     */
    int handson$maxStack();

    /**
     * Carves with the given tool.
     *
     * @param tool the tool
     * @return {@code true} once the carving has started
     */
    boolean handson$carve(ItemStack tool);

    /**
     * Cuts what the board holds with the knife.
     *
     * @param knife what cuts
     * @param player who cuts
     * @return {@code true} once it has
     */
    boolean handson$cut(ItemStack knife, Player player);

    /**
     * The board's block entity.
     *
     * @return the board's block entity
     */
    BlockEntity handson$blockEntity();

    /**
     * Whether the block's own model draws the board.
     *
     * @return {@code true} when the board draws itself
     */
    default boolean handson$rendersBoard() {
        // Boards draw nothing of their own unless an implementation overrides this.
        return false;
    }

    /**
     * The board as a station, once it is one.
     *
     * @param entity the block entity
     * @return the board, or {@code null} when it is not a board
     */
    static KitchenBoard of(BlockEntity entity) {
        // Gives null rather than throwing, both for null and for an entity that does not implement
        // the interface.
        return entity instanceof KitchenBoard board ? board : null;
    }
}

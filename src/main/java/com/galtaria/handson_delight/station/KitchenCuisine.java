/*
 * Describes a kitchen block entity that the station works with through interface calls alone.
 * Ingredients are laid on it with handson$put and shaped with handson$shape or cut with
 * handson$cut. The finished dish is then taken with handson$take, or the laid ingredients are
 * taken back instead. Other members report the contents, the models to draw for any list of
 * contents, the ingredients to hint at and the dishes the block can make. A block entity takes
 * part only when its own class implements this interface, as of checks with a plain instanceof.
 */
package com.galtaria.handson_delight.station;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * What a Youkai's Feasts kitchen block offers our station: ingredients laid on it, shaped into
 * a dish, and the finished dish taken off again.
 */
public interface KitchenCuisine {
    /** The mod, by name. */
    String MOD_ID = "youkaisfeasts";

    /**
     * The block entity as a cuisine station.
     *
     * @param entity the block entity
     * @return the station, or {@code null} when it is not one
     */
    static KitchenCuisine of(BlockEntity entity) {
        // Null, or any entity whose class does not implement the interface, gives null.
        return entity instanceof KitchenCuisine cuisine ? cuisine : null;
    }

    /**
     * The block entity behind this station.
     *
     * @return the entity
     */
    BlockEntity handson$blockEntity();

    // -------- What lies on the block --------------------------------------------------

    /**
     * What has been laid on the block.
     *
     * @return the contents
     */
    List<ItemStack> handson$contents();

    /** How many of {@code stack} the block takes. */
    int handson$takes(ItemStack stack);

    /**
     * Whether the dish is shaped by hand.
     *
     * @return {@code true} when it is
     */
    boolean handson$byHand();

    /**
     * Lays {@code stack} on the block for {@code player}.
     *
     * @param player who lays it
     * @param stack what is laid
     * @return how much was laid
     */
    int handson$put(Player player, ItemStack stack);

    /**
     * Shapes what lies on the block.
     *
     * @param player who shapes
     * @return {@code true} when shaping happened
     */
    boolean handson$shape(Player player);

    // -------- The finished dish -------------------------------------------------------

    /**
     * The finished dish, empty when none.
     *
     * @return the dish
     */
    ItemStack handson$finished();

    /**
     * Takes the finished dish for {@code player}.
     *
     * @param player who takes it
     * @return {@code true} once taken
     */
    boolean handson$take(Player player);

    /**
     * Cuts with the knife.
     *
     * @param knife what cuts
     * @return {@code true} once cut
     */
    boolean handson$cut(ItemStack knife);

    /**
     * Takes back what was laid on the block.
     *
     * @param player whose hand
     * @return what was taken back
     */
    ItemStack handson$takeBack(Player player);

    // -------- Assembly ------------------------------------------------------------------

    /**
     * The models for what lies on the block.
     *
     * @return the models
     */
    List<ResourceLocation> handson$models();

    /**
     * The models for the given contents.
     *
     * @param contents the contents
     * @return the models
     */
    List<ResourceLocation> handson$modelsOf(List<ItemStack> contents);

    /**
     * The ingredients to hint at.
     *
     * @return the hints
     */
    List<Ingredient> handson$hints();

    /**
     * The dishes this block can make.
     *
     * @return the dishes
     */
    List<Dish> handson$dishes();

    /**
     * A dish: its id, its result and its steps.
     *
     * @param id the recipe
     * @param result what it makes
     * @param steps the ingredients, one per step
     */
    record Dish(ResourceLocation id, ItemStack result, List<Ingredient> steps) {
        /**
         * How many of the dish's steps have no ingredient.
         *
         * @return the empty steps
         */
        public long handSteps() {
            // Counts the steps whose ingredient is empty. For steps of an ingredient, an empty
            // one, another ingredient and another empty one, the count is 2. An empty list of
            // steps gives 0.
            return steps.stream().filter(Ingredient::isEmpty).count();
        }
    }
}

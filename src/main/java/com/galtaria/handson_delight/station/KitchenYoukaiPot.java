/*
 * Describes a cooking pot block entity of another mod through methods that the block entity itself
 * provides. Through them the station can inspect its contents, dish, soup and heat, and put
 * ingredients in or take them out. It can also register a Cook that is told when a dish is done or
 * served. The records carry dish and soup data taken from the pot. The Cook is stored on the pot
 * through handson$setCook and read back through handson$cook.
 */
package com.galtaria.handson_delight.station;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A {@code youkaisfeasts} cooking pot, seen through an interface its block entity implements.
 */
public interface KitchenYoukaiPot {

    String MOD_ID = "youkaisfeasts";

    /**
     * Returns null for any block entity that does not implement this interface, so callers must
     * check the result before use.
     */
    static KitchenYoukaiPot of(BlockEntity entity) {
        return entity instanceof KitchenYoukaiPot pot ? pot : null;
    }

    /** The pot's block entity. */
    BlockEntity handson$blockEntity();

    /** The pot's item. */
    Item handson$pot();

    /** The ingredients it holds. */
    List<ItemStack> handson$contents();

    /** Whether this ingredient belongs in the pot. */
    boolean handson$takes(ItemStack stack);

    /** Puts an ingredient in: true once it went in. */
    boolean handson$put(Player player, ItemStack stack);

    /** Takes an ingredient back out for the player. */
    ItemStack handson$takeBack(Player player);

    /** Which dish is cooking. */
    ResourceLocation handson$cooking();

    int handson$cooked();

    int handson$cookTime();

    /** The liquid in the pot. */
    Soup handson$soup();

    boolean handson$isHeated();

    /** The dishes this pot can cook. */
    List<Dish> handson$dishes();

    /** Sets who is cooking at the pot. */
    void handson$setCook(Cook cook);

    Cook handson$cook();

    /** One of the mod's dishes, read out of its recipe. */
    record Dish(ResourceLocation id, ItemStack result, List<Ingredient> ingredients, int ticks,
            Item pot) {}

    /** The soup now, the one it becomes next, and how far it is toward it. */
    record Soup(ResourceLocation now, ResourceLocation next, float toNext) {}

    /** Someone cooking at the pot. */
    interface Cook {
        Player player();

        /** The dish is done. */
        void done(ItemStack output);

        /** A dish was served. */
        void served(ItemStack output);
    }
}

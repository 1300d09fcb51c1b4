/*
 * Scroll-related behaviour that a cooking pot block entity provides: the scroll placed in it, the
 * spell school of scrolls and recipes, and the recipe that is waiting for a scroll. Implementers
 * supply the abstract lookups. Two default methods build on them: the placed scroll's school, and
 * finding a player's scroll of a given school. The static of method turns a block entity into this
 * view, or gives null.
 */
package com.galtaria.handson_delight.station;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * The scroll side of a cooking pot: the scroll placed in it, the spell schools of
 * scrolls and recipes, and the recipe waiting for a scroll.
 */
public interface ScrollPot {
    /**
     * Spell school ids used as keys for handson$schoolOf, handson$schoolFor, handson$scrollsOf and
     * handson$colorOf.
     */
    ResourceLocation FIRE = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "fire");
    ResourceLocation ICE = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "ice");
    ResourceLocation LIGHTNING = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "lightning");
    ResourceLocation HOLY = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "holy");
    ResourceLocation GLUTTONY = ResourceLocation.fromNamespaceAndPath("farmers_spell", "gluttony");

    ItemStack handson$scroll();

    void handson$setScroll(ItemStack scroll);

    boolean handson$isScroll(ItemStack stack);

    /** The school of a scroll. */
    ResourceLocation handson$schoolOf(ItemStack scroll);

    /** The scroll school a recipe needs. */
    ResourceLocation handson$schoolFor(CookingPotRecipe recipe);

    /** The scrolls of a school. */
    List<ItemStack> handson$scrollsOf(ResourceLocation school);

    /** An ingredient matching the scrolls of a school. */
    Ingredient handson$scrollIngredient(ResourceLocation school);

    /** The color of a school. */
    int handson$colorOf(ResourceLocation school);

    /** Whether this recipe is one of this mod's own. */
    boolean handson$isOwnRecipe(CookingPotRecipe recipe);

    /** The school of the placed scroll, or null. */
    default ResourceLocation handson$school() {
        ItemStack scroll = handson$scroll();
        // An empty scroll slot gives null rather than asking handson$schoolOf about an empty
        // stack.
        return scroll.isEmpty() ? null : handson$schoolOf(scroll);
    }

    /** The recipe waiting on these kinds of items, if any. */
    Optional<RecipeHolder<CookingPotRecipe>> handson$waiting(Level level, List<ItemStack> kinds);

    /** The inventory slot of a scroll of {@code school}, preferring the held one, or -1. */
    default int scrollSlot(Inventory inventory, ResourceLocation school) {
        // With no school wanted there is no scroll to look for.
        if (school == null) {
            return -1;
        }
        // The held item is checked first so that a matching scroll in hand is picked over one
        // earlier in the inventory. Its index is returned as inventory.selected.
        if (handson$isScroll(inventory.getSelected()) && school.equals(handson$schoolOf(inventory.getSelected()))) {
            return inventory.selected;
        }
        // Only indices 0 to 35, the main inventory and hotbar, are scanned. Armour and offhand
        // slots are never searched. The first match in index order wins.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inventory.getItem(i);
            if (handson$isScroll(stack) && school.equals(handson$schoolOf(stack))) {
                return i;
            }
        }
        return -1;
    }

    static ScrollPot of(BlockEntity be) {
        // Returns null when the block entity does not implement ScrollPot.
        return be instanceof ScrollPot pot ? pot : null;
    }
}

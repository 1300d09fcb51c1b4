/*
 * Checks KitchenOven.matching against trays built by hand. A Baking given sizes 2 and 1 must match
 * wherever its two cells sit, but not beside a stray stack and not with its items swapped. A
 * Baking given sizes 0 and 0 must give each ingredient its own stack, even where one stack could
 * satisfy either ingredient.
 */
package com.galtaria.handson_delight.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import com.galtaria.handson_delight.HandsOnDelight;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

import org.junit.jupiter.api.Test;

class KitchenOvenTest {
    /**
     * Null arguments and every cell past the last argument stay ItemStack.EMPTY. For example,
     * grid(null, null, null, null, ice, bowl) puts ice at index 4 and bowl at index 5. Passing
     * more arguments than KitchenOven.INGREDIENTS throws ArrayIndexOutOfBoundsException.
     */
    private static ItemStack[] grid(ItemStack... cells) {
        ItemStack[] grid = new ItemStack[KitchenOven.INGREDIENTS];
        Arrays.fill(grid, ItemStack.EMPTY);
        for (int i = 0; i < cells.length; i++) if (cells[i] != null) grid[i] = cells[i];
        return grid;
    }

    @Test
    void aShapedBakeFitsAnywhereInTheTrayButNotBesideAStrayItem() {
        KitchenOven.Baking pie = new KitchenOven.Baking(HandsOnDelight.id("pie"),
                List.of(Ingredient.of(Items.ICE), Ingredient.of(Items.BOWL)), 2, 1, new ItemStack(Items.POTION), 200, "food");
        ItemStack ice = new ItemStack(Items.ICE);
        ItemStack bowl = new ItemStack(Items.BOWL);

        assertEquals(Optional.of(pie), KitchenOven.matching(List.of(pie), grid(null, null, null, null, ice, bowl)));
        // The glass bottle at index 0 lies outside the ice-and-bowl pair, so the recipe no longer
        // matches.
        assertTrue(KitchenOven.matching(List.of(pie), grid(new ItemStack(Items.GLASS_BOTTLE), null, null, null, ice, bowl)).isEmpty());
        // Swapping ice and bowl fails, so the shaped Baking keeps the order of its cells.
        assertTrue(KitchenOven.matching(List.of(pie), grid(null, null, null, null, bowl, ice)).isEmpty());
    }

    @Test
    void looseIngredientsEachFindAStackOfTheirOwn() {
        // The first ingredient takes either item, the second only ice: the ice must go to the second.
        KitchenOven.Baking stew = new KitchenOven.Baking(HandsOnDelight.id("stew"),
                List.of(Ingredient.of(Items.ICE, Items.BOWL), Ingredient.of(Items.ICE)), 0, 0, new ItemStack(Items.POTION), 200, "food");

        assertTrue(KitchenOven.matching(List.of(stew), grid(new ItemStack(Items.ICE), new ItemStack(Items.BOWL))).isPresent());
        // With two bowls, the second ingredient accepts only ice and finds no stack, so nothing
        // matches.
        assertTrue(KitchenOven.matching(List.of(stew), grid(new ItemStack(Items.BOWL), new ItemStack(Items.BOWL))).isEmpty());
    }
}

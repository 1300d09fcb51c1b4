/*
 * Lays layers on a 3x3 grid at the dish slots their assignment picks and wraps it as a positioned
 * crafting input. It also maps a grid slot back into the recipe's remainder list, which is indexed
 * over the cropped input.
 */
package com.galtaria.handson_delight.assembly;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/**
 * The layers laid on the dish's grid, built from single-count copies so nothing
 * here ever takes anything from the real stacks.
 */
final class AssemblyGrid {
    private static final int SIZE = 3;

    private final CraftingInput.Positioned positioned;

    AssemblyGrid(AssemblyRecipes.Assembly dish, List<ItemStack> layers, int[] assignment) {
        NonNullList<ItemStack> slots = NonNullList.withSize(SIZE * SIZE, ItemStack.EMPTY);
        for (int i = 0; i < layers.size(); i++) {
            // assignment[i] picks an entry of dish.slots(), which gives the grid slot from 0 to 8.
            slots.set(dish.slots()[assignment[i]], layers.get(i).copyWithCount(1));
        }
        // ofPositioned crops empty rows and columns and records the left and top offsets that
        // remainder() undoes.
        this.positioned = CraftingInput.ofPositioned(SIZE, SIZE, slots);
    }

    CraftingInput input() {
        return positioned.input();
    }

    static int slot(AssemblyRecipes.Assembly dish, int[] assignment, int layer) {
        return dish.slots()[assignment[layer]];
    }

    /** What a recipe leaves on this slot of its grid, or empty where nothing was laid. */
    ItemStack remainder(List<ItemStack> remainders, int slot) {
        // Slot 5 is column 2, row 1; with left 1, top 0 and width 2, x is 1, y is 1, and the index
        // is 3.
        int x = slot % SIZE - positioned.left();
        int y = slot / SIZE - positioned.top();
        CraftingInput input = positioned.input();
        if (x < 0 || y < 0 || x >= input.width() || y >= input.height()) return ItemStack.EMPTY;
        int index = y * input.width() + x;
        // Guards against a remainder list shorter than the cropped grid.
        return index < remainders.size() ? remainders.get(index) : ItemStack.EMPTY;
    }
}

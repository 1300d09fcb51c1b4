/*
 * Decides whether recipe ingredients can actually be supplied by hand. An ingredient passes when
 * it is empty or lists at least one real, non-empty item other than a barrier. A whole list passes
 * only when every entry does.
 */
package com.galtaria.handson_delight;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/** Whether a recipe ingredient is something the cook can hold and put in the pot. */
public final class Cookable {
    private Cookable() {
    }

    /**
     * An ingredient with nothing in it is free to add, one with a real item is reachable.
     * <p>
     * A barrier stands in for an ingredient without real items; it is not something to cook.
     */
    public static boolean ingredient(Ingredient ingredient) {
        if (ingredient.isEmpty()) {
            return true;
        }
        for (ItemStack stack : ingredient.getItems()) {
            // One usable match is enough; an ingredient whose matches are all empty stacks or
            // barriers yields false.
            if (!stack.isEmpty() && !stack.is(Items.BARRIER)) {
                return true;
            }
        }
        return false;
    }

    /** Whether every ingredient of a recipe can be put in the pot. */
    public static boolean all(List<Ingredient> ingredients) {
        for (Ingredient ingredient : ingredients) {
            if (!ingredient(ingredient)) {
                return false;
            }
        }
        return true;
    }
}

// Stand-in for EMI's EmiIngredient: only what this project calls.
package dev.emi.emi.api.stack;

import java.util.Arrays;

import net.minecraft.world.item.crafting.Ingredient;

public interface EmiIngredient {
    static EmiIngredient of(Ingredient ingredient) {
        return new ListEmiIngredient(Arrays.stream(ingredient.getItems()).map(EmiStack::of).toList());
    }
}

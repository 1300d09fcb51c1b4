// Stand-in for EMI's EmiRegistry: only what this project calls.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;

import java.util.function.Predicate;

public interface EmiRegistry {
    void addCategory(EmiRecipeCategory category);

    void addWorkstation(EmiRecipeCategory category, EmiIngredient workstation);

    void removeRecipes(Predicate<EmiRecipe> predicate);

    void addRecipe(EmiRecipe recipe);
}

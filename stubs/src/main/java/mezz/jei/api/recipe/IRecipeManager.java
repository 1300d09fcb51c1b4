// Stand-in for JEI's IRecipeManager: only what this project calls.
package mezz.jei.api.recipe;

import java.util.Collection;

public interface IRecipeManager {
    <T> void hideRecipes(RecipeType<T> type, Collection<T> recipes);
}

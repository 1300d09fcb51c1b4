// Stand-in for JEI's IRecipeSlotBuilder: only what this project calls.
package mezz.jei.api.gui.builder;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotTooltipCallback;
import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.crafting.Ingredient;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder addIngredients(Ingredient ingredient);

    IRecipeSlotBuilder addTooltipCallback(IRecipeSlotTooltipCallback callback);

    IRecipeSlotBuilder setBackground(IDrawable background, int xOffset, int yOffset);

    <T> IRecipeSlotBuilder addIngredient(IIngredientType<T> type, T ingredient);
}

// Stand-in for JEI's IRecipeSlotView: only what this project calls.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotView {
}

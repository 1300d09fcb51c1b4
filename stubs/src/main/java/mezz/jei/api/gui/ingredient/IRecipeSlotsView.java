// Stand-in for JEI's IRecipeSlotsView: only what this project calls.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}

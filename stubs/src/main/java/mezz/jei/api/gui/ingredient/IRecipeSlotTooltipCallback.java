// Stand-in for JEI's IRecipeSlotTooltipCallback: only what this project calls.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface IRecipeSlotTooltipCallback {
    void onTooltip(IRecipeSlotView view, List<Component> tooltip);
}

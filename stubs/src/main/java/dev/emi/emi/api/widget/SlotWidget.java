// Stand-in for EMI's SlotWidget: only what this project calls; drawing is EMI's, so the settings go nowhere.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SlotWidget {
    public SlotWidget drawBack(boolean drawBack) {
        return this;
    }

    public SlotWidget appendTooltip(Component line) {
        return this;
    }

    public SlotWidget backgroundTexture(ResourceLocation texture, int u, int v) {
        return this;
    }

    public SlotWidget recipeContext(EmiRecipe recipe) {
        return this;
    }
}

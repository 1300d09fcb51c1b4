// Stand-in for EMI's SlotWidget: only what this project calls; drawing is EMI's, so the settings go nowhere.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SlotWidget {
    private final EmiIngredient stack;
    private final int x, y;

    public SlotWidget(EmiIngredient stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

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

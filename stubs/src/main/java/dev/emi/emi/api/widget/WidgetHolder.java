// Stand-in for EMI's WidgetHolder: only what this project calls.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;

import net.minecraft.resources.ResourceLocation;

public interface WidgetHolder {
    void addTexture(ResourceLocation texture, int x, int y, int width, int height, int u, int v);

    SlotWidget addSlot(EmiIngredient stack, int x, int y);
}

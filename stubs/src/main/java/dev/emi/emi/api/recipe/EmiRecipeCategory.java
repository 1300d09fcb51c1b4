// Stand-in for EMI's EmiRecipeCategory: only what this project calls.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EmiRecipeCategory {
    private final ResourceLocation id;

    /**
     * This stub drops the icon, which EMI's category keeps to draw.
     */
    public EmiRecipeCategory(ResourceLocation id, EmiStack icon) {
        this.id = id;
    }

    public Component getName() {
        return Component.translatable("emi.category." + id.getNamespace() + "." + id.getPath());
    }
}

// Stand-in for EMI's BasicEmiRecipe: only what this project calls.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public abstract class BasicEmiRecipe implements EmiRecipe {
    protected final List<EmiIngredient> inputs = new ArrayList<>();
    protected final List<EmiIngredient> catalysts = new ArrayList<>();
    protected final List<EmiStack> outputs = new ArrayList<>();
    private final EmiRecipeCategory category;
    private final ResourceLocation id;

    /**
     * This stub drops width and height, whereas EMI's BasicEmiRecipe keeps them as its display
     * size.
     */
    protected BasicEmiRecipe(EmiRecipeCategory category, ResourceLocation id, int width, int height) {
        this.category = category;
        this.id = id;
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return category;
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }
}

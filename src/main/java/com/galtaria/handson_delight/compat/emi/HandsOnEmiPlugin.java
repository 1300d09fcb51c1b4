/*
 * Registers the assembly category with EMI, adds one recipe per board dish, and removes the
 * crafting-table recipes that share those dishes' ids. Layout, textures, text and the split of
 * base from toppings all come from AssemblyLayout, so the result matches the JEI view. Each
 * AssemblyRecipe turns a dish into EMI ingredients once, in its constructor, and addWidgets then
 * places the board, arrow, base, topping grid and result.
 */
package com.galtaria.handson_delight.compat.emi;

import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.assembly.BoardDishes;
import com.galtaria.handson_delight.compat.AssemblyLayout;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Shows <b>cutting board</b> dishes in EMI as the assembly recipes they are,
 * in place of their crafting recipes.
 */
@EmiEntrypoint
public final class HandsOnEmiPlugin implements EmiPlugin {
    /**
     * One stack serves as category icon, workstation and per-recipe catalyst.
     */
    private static final EmiStack BOARD = EmiStack.of(AssemblyLayout.icon());

    /**
     * Overrides only the name, so the tab shows the translated title instead of the default
     * derived from the id.
     */
    private static final EmiRecipeCategory CATEGORY = new EmiRecipeCategory(AssemblyLayout.CATEGORY, BOARD) {
        @Override
        public Component getName() {
            return AssemblyLayout.title();
        }
    };

    @Override
    public void register(EmiRegistry registry) {
        registry.addCategory(CATEGORY);
        registry.addWorkstation(CATEGORY, BOARD);

        // ids() gives the recipe ids of the dishes, which must match the crafting recipes' ids for
        // the removal filter to catch them.
        List<AssemblyRecipes.Assembly> dishes = BoardDishes.all();
        Set<ResourceLocation> ids = BoardDishes.ids();
        // The dishes show as assembly recipes, so their crafting copies are dropped.
        registry.removeRecipes(recipe -> recipe.getCategory() == VanillaEmiRecipeCategories.CRAFTING
                && recipe.getId() != null && ids.contains(recipe.getId()));

        // Added after the removal, so the filter never sees these recipes.
        for (AssemblyRecipes.Assembly dish : dishes) {
            registry.addRecipe(new AssemblyRecipe(dish));
        }
    }

    /**
     * Holds the converted base and toppings so addWidgets can place them without recomputing them.
     */
    private static final class AssemblyRecipe extends BasicEmiRecipe {
        private final EmiIngredient base;
        private final List<EmiIngredient> layers = new ArrayList<>();

        AssemblyRecipe(AssemblyRecipes.Assembly dish) {
            // Builds a unique id inside this mod's namespace from the dish id: a dish "ns:path"
            // becomes path "/ns/path".
            super(CATEGORY, HandsOnDelight.id("/" + dish.id().getNamespace() + "/" + dish.id().getPath()),
                    AssemblyLayout.WIDTH, AssemblyLayout.HEIGHT);
            this.base = EmiIngredient.of(AssemblyLayout.base(dish));
            for (Ingredient layer : AssemblyLayout.layers(dish)) {
                layers.add(EmiIngredient.of(layer));
            }
            // The base is added first so the inputs list follows the order the ingredients go
            // down.
            inputs.add(base);
            inputs.addAll(layers);
            catalysts.add(BOARD);
            outputs.add(EmiStack.of(AssemblyLayout.result(dish)));
        }

        @Override
        public void addWidgets(WidgetHolder widgets) {
            widgets.addTexture(AssemblyLayout.TEXTURE, AssemblyLayout.BOARD_X, AssemblyLayout.BOARD_Y,
                    AssemblyLayout.BOARD_WIDTH, AssemblyLayout.BOARD_HEIGHT, AssemblyLayout.BOARD_U, AssemblyLayout.BOARD_V);
            widgets.addTexture(AssemblyLayout.TEXTURE, AssemblyLayout.ARROW_X, AssemblyLayout.ARROW_Y,
                    AssemblyLayout.ARROW_WIDTH, AssemblyLayout.ARROW_HEIGHT, AssemblyLayout.ARROW_U, AssemblyLayout.ARROW_V);

            // EMI slots are placed by their 18 px frame while BASE_X/Y give the 16 px item
            // position, hence one pixel up and left; the frame is not drawn so the board art shows
            // behind the base.
            widgets.addSlot(base, AssemblyLayout.BASE_X - 1, AssemblyLayout.BASE_Y - 1).drawBack(false)
                    .appendTooltip(AssemblyLayout.goesDownFirst());
            for (int i = 0; i < layers.size(); i++) {
                // layerX and layerY already give frame positions, so no offset is applied here.
                widgets.addSlot(layers.get(i), AssemblyLayout.layerX(i), AssemblyLayout.layerY(i, layers.size()))
                        .backgroundTexture(AssemblyLayout.TEXTURE, AssemblyLayout.SLOT_U, AssemblyLayout.SLOT_V);
            }
            // outputs holds exactly the one result added in the constructor; recipeContext ties
            // the slot to this recipe.
            widgets.addSlot(outputs.get(0), AssemblyLayout.RESULT_X, AssemblyLayout.RESULT_Y)
                    .backgroundTexture(AssemblyLayout.TEXTURE, AssemblyLayout.SLOT_U, AssemblyLayout.SLOT_V)
                    .recipeContext(this);
        }
    }
}

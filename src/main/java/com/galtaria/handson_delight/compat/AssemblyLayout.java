/*
 * Holds the fixed geometry, texture coordinates, text and ingredient split used to draw an
 * assembly recipe, so the EMI plugin and the JEI category lay out the same picture. Sheet
 * coordinates (the U/V values) pick art from the cutting board texture, and view coordinates (the
 * X/Y values) place it inside a 154 by 54 panel. base() and layers() divide a dish's ingredients
 * into the piece that goes down first and the toppings. layerX and layerY compute topping slot
 * frames in a grid of three columns, centred vertically for however many rows the count needs.
 */
package com.galtaria.handson_delight.compat;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * The drawing for a {@link AssemblyRecipes.Assembly}: where the base sits and
 * where each topping goes. Shared by the recipe viewers that show assembly
 * recipes, so the plate looks the same in all of them.
 */
public final class AssemblyLayout {
    /**
     * Only static constants and helpers, so there are no instances.
     */
    private AssemblyLayout() {}

    /**
     * Category id shared by both recipe viewers.
     */
    public static final ResourceLocation CATEGORY = HandsOnDelight.id("assembly");

    /** The cutting board's own sheet: the board and empty-slot backgrounds. */
    public static final ResourceLocation TEXTURE = FarmersDelightContent.id("textures/gui/jei/cutting_board.png");

    /**
     * Size of the whole recipe panel in pixels; the centred Y values below are derived from
     * HEIGHT.
     */
    public static final int WIDTH = 154;
    public static final int HEIGHT = 54;

    /** Where the board art is on the sheet. */
    public static final int BOARD_U = 4, BOARD_V = 29, BOARD_WIDTH = 40, BOARD_HEIGHT = 22;
    /** Top-left of that art inside the view. */
    public static final int BOARD_X = 4, BOARD_Y = 29;

    /** Where the base sits, just above the board. */
    public static final int BASE_X = 16, BASE_Y = BOARD_Y - 2;

    /**
     * An 18 px empty-slot frame on the sheet, used for toppings and the result.
     */
    public static final int SLOT_U = 0, SLOT_V = 58, SLOT_SIZE = 18;

    /**
     * Size and sheet position of the arrow art.
     */
    public static final int ARROW_U = 48, ARROW_V = 21, ARROW_WIDTH = 22, ARROW_HEIGHT = 16;
    /** Top-left of the arrow, where the toppings read into the result. */
    public static final int ARROW_X = 109, ARROW_Y = (HEIGHT - ARROW_HEIGHT) / 2;

    /**
     * Centred vertically: (54 - 18) / 2 = 18, and the arrow above is at (54 - 16) / 2 = 19.
     */
    public static final int RESULT_X = 136, RESULT_Y = (HEIGHT - SLOT_SIZE) / 2;

    /** Toppings are laid out right of the board, in rows of three columns. */
    private static final int LAYERS_X = 50, COLUMNS = 3;

    /**
     * Translated title shown on the category tab.
     */
    public static Component title() {
        return Component.translatable("handson_delight.assembly");
    }

    /**
     * Tooltip line added to the base slot.
     */
    public static Component goesDownFirst() {
        return Component.translatable("handson_delight.assembly.first");
    }

    /** The block that makes these, shown as the workstation. */
    public static ItemStack icon() {
        return new ItemStack(FarmersDelightContent.CUTTING_BOARD.get());
    }

    /**
     * base() is the position of the base within the dish's ingredient list.
     */
    public static Ingredient base(AssemblyRecipes.Assembly dish) {
        return dish.ingredients().get(dish.base());
    }

    /** Every ingredient but the base, in the order they are laid on. */
    public static List<Ingredient> layers(AssemblyRecipes.Assembly dish) {
        // Works on a copy so the dish's own ingredient list is left as it was; the remaining
        // toppings keep their order.
        List<Ingredient> layers = new ArrayList<>(dish.ingredients());
        layers.remove(dish.base());
        return layers;
    }

    public static ItemStack result(AssemblyRecipes.Assembly dish) {
        return dish.result();
    }

    /** Column of a topping's slot, in reading order. */
    public static int layerX(int index) {
        // Example: index 4 is column 4 % 3 = 1, so x = 50 + 18 = 68; the result is the top-left of
        // the 18 px frame.
        return LAYERS_X + ((index % COLUMNS) * SLOT_SIZE);
    }

    /** The rows are centred vertically; the first topping sits in the top row. */
    public static int layerY(int index, int count) {
        // Rounds up, so 5 toppings need (5 + 2) / 3 = 2 rows; with those, the top row is at (54 -
        // 36) / 2 = 9 and index 4, in row 1, sits at 9 + 18 = 27.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        return ((HEIGHT - (rows * SLOT_SIZE)) / 2) + ((index / COLUMNS) * SLOT_SIZE);
    }
}

/*
 * Defines the JEI category for assembly dishes, with every size, texture region and slot position
 * taken from AssemblyLayout. The constructor cuts the board, slot frame and arrow out of the
 * shared sheet once and keeps the drawables. setRecipe places the base, the topping grid and the
 * result for each dish, and draw paints the board and arrow beneath them.
 */
package com.galtaria.handson_delight.compat.jei;

import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.compat.AssemblyLayout;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.Ingredient;

final class AssemblyCategory implements IRecipeCategory<AssemblyRecipes.Assembly>
{
    /**
     * Shared with HandsOnJeiPlugin, which registers the recipes and the catalyst under it.
     */
    static final RecipeType<AssemblyRecipes.Assembly> TYPE = new RecipeType<>(AssemblyLayout.CATEGORY, AssemblyRecipes.Assembly.class);

    private final IDrawable background;
    private final IDrawable board;
    private final IDrawable slot;
    private final IDrawable arrow;
    private final IDrawable icon;

    AssemblyCategory(IGuiHelper guiHelper)
    {
        // A blank background only fixes the size; the visible art is drawn in draw() and by the
        // slot backgrounds.
        this.background = guiHelper.createBlankDrawable(AssemblyLayout.WIDTH, AssemblyLayout.HEIGHT);
        this.board = guiHelper.createDrawable(AssemblyLayout.TEXTURE,
                AssemblyLayout.BOARD_U, AssemblyLayout.BOARD_V, AssemblyLayout.BOARD_WIDTH, AssemblyLayout.BOARD_HEIGHT);
        this.slot = guiHelper.createDrawable(AssemblyLayout.TEXTURE,
                AssemblyLayout.SLOT_U, AssemblyLayout.SLOT_V, AssemblyLayout.SLOT_SIZE, AssemblyLayout.SLOT_SIZE);
        this.arrow = guiHelper.createDrawable(AssemblyLayout.TEXTURE,
                AssemblyLayout.ARROW_U, AssemblyLayout.ARROW_V, AssemblyLayout.ARROW_WIDTH, AssemblyLayout.ARROW_HEIGHT);
        // Category icon drawn from the same stack that EMI uses.
        this.icon = guiHelper.createDrawableItemStack(AssemblyLayout.icon());
    }

    @Override
    public RecipeType<AssemblyRecipes.Assembly> getRecipeType()
    {
        return TYPE;
    }

    @Override
    public Component getTitle()
    {
        return AssemblyLayout.title();
    }

    @Override
    public IDrawable getBackground()
    {
        return background;
    }

    /**
     * Matches the blank background's size, so the panel is the same whichever method JEI reads.
     */
    @Override
    public int getWidth()
    {
        return AssemblyLayout.WIDTH;
    }

    @Override
    public int getHeight()
    {
        return AssemblyLayout.HEIGHT;
    }

    @Override
    public IDrawable getIcon()
    {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, AssemblyRecipes.Assembly dish, IFocusGroup focuses)
    {
        // Slot positions are those of the 16px item; the 18px slot frame is
        // drawn one pixel up and left of it.
        builder.addSlot(RecipeIngredientRole.INPUT, AssemblyLayout.BASE_X, AssemblyLayout.BASE_Y)
                .addIngredients(AssemblyLayout.base(dish))
                .addTooltipCallback((view, tooltip) -> tooltip.add(AssemblyLayout.goesDownFirst()));

        // Computed once so every slot uses the same count when centring the rows.
        List<Ingredient> layers = AssemblyLayout.layers(dish);
        for (int i = 0; i < layers.size(); i++)
        {
            // AssemblyLayout gives frame corners, so +1 moves to the item position, and the -1, -1
            // background offset puts the frame back where EMI draws it.
            builder.addSlot(RecipeIngredientRole.INPUT,
                            AssemblyLayout.layerX(i) + 1, AssemblyLayout.layerY(i, layers.size()) + 1)
                    .addIngredients(layers.get(i))
                    .setBackground(slot, -1, -1);
        }

        // The result uses the same +1 and -1 shift as the toppings.
        builder.addSlot(RecipeIngredientRole.OUTPUT, AssemblyLayout.RESULT_X + 1, AssemblyLayout.RESULT_Y + 1)
                .addIngredient(VanillaTypes.ITEM_STACK, AssemblyLayout.result(dish))
                .setBackground(slot, -1, -1);
    }

    @Override
    public void draw(AssemblyRecipes.Assembly recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics graphics, double mouseX, double mouseY)
    {
        // Only the board and arrow are drawn here, since the slots draw their own frames and the
        // base slot has none.
        board.draw(graphics, AssemblyLayout.BOARD_X, AssemblyLayout.BOARD_Y);
        arrow.draw(graphics, AssemblyLayout.ARROW_X, AssemblyLayout.ARROW_Y);
    }

}

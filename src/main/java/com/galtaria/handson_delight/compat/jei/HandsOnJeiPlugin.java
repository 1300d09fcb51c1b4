/*
 * Connects the assembly category to JEI: it registers the category, the dishes as its recipes and
 * the cutting board as its catalyst. Once the runtime is available, it looks up each dish id in
 * the client's recipe manager and hides the crafting recipes found there, so each dish shows only
 * as an assembly. Category, recipes and catalyst all use AssemblyCategory.TYPE, which is how they
 * meet.
 */
package com.galtaria.handson_delight.compat.jei;

import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.assembly.BoardDishes;
import com.galtaria.handson_delight.compat.AssemblyLayout;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * Shows <b>cutting board</b> dishes in JEI as the assembly recipes they are,
 * in place of their crafting recipes.
 */
@JeiPlugin
public final class HandsOnJeiPlugin implements IModPlugin
{
    @Override
    public ResourceLocation getPluginUid()
    {
        // Id that names this plugin to JEI.
        return HandsOnDelight.id("jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration)
    {
        // Gives the category JEI's GUI helper, which it needs to cut its drawables from the sheet.
        registration.addRecipeCategories(new AssemblyCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration)
    {
        // The dish objects themselves are the recipes; AssemblyCategory knows how to lay them out.
        registration.addRecipes(AssemblyCategory.TYPE, BoardDishes.all());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration)
    {
        registration.addRecipeCatalyst(AssemblyLayout.icon(), AssemblyCategory.TYPE);
    }

    /**
     * Hiding needs the live recipe manager, so it waits until JEI has a runtime.
     */
    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime)
    {
        // The dishes show as assembly recipes, so their crafting copies are hidden.
        RecipeManager recipes = Minecraft.getInstance().getConnection().getRecipeManager();
        // Collected into one list so a single hide call covers every match.
        List<RecipeHolder<CraftingRecipe>> crafting = new ArrayList<>();
        for (ResourceLocation id : BoardDishes.ids())
        {
            // An id with no recipe on the client is skipped.
            recipes.byKey(id).ifPresent(holder ->
            {
                // Only crafting recipes are hidden; a recipe of another kind under the same id
                // stays visible.
                if (holder.value() instanceof CraftingRecipe instance)
                {
                    // Rebuilds the holder with the narrowed recipe type so it fits the crafting
                    // list, keeping the same id.
                    crafting.add(new RecipeHolder<>(holder.id(), instance));
                }
            });
        }
        // Skips the call when no dish has a crafting copy.
        if (!crafting.isEmpty())
        {
            jeiRuntime.getRecipeManager().hideRecipes(RecipeTypes.CRAFTING, crafting);
        }
    }
}

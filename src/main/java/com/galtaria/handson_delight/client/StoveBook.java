/*
 * Builds the stove's recipe book pages from every campfire recipe whose first ingredient the stove
 * can grill, showing the grillable food, the result and the total time in seconds. It also lists
 * the six grill places in order and picks the recipe of the first piece that has a skillet recipe
 * as the current one.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.CookingTimes;
import com.galtaria.handson_delight.station.SkilletCooking;
import com.galtaria.handson_delight.station.StoveCooking;
import com.galtaria.handson_delight.station.StoveStation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Recipe book pages for the stove: each campfire recipe with something the stove can grill,
 * what it comes out as, and how many seconds both sides take.
 */
final class StoveBook implements RecipeBook.Source {

    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        Level level = view.level();
        List<RecipeBook.Page> pages = new ArrayList<>();

        // Recipes with an empty result or no ingredients are skipped.
        for (RecipeHolder<CampfireCookingRecipe> holder
                : level.getRecipeManager().getAllRecipesFor(RecipeType.CAMPFIRE_COOKING)) {
            CampfireCookingRecipe recipe = holder.value();
            ItemStack result = recipe.getResultItem(level.registryAccess());
            if (result.isEmpty() || recipe.getIngredients().isEmpty()) continue;

            /* Skip recipes with nothing the stove can grill. */
            Ingredient food = StoveCooking.grillable(recipe.getIngredients().get(0));
            // Only the grillable part of the first ingredient is shown, and the recipe is dropped
            // when nothing is left.
            if (food.isEmpty()) continue;

            // Both sides count; with 100 ticks a side this gives 200 ticks, which rounds to 10
            // seconds.
            int ticks = 2 * StoveCooking.sideTicks(recipe.getCookingTime(), CookingTimes.stove());
            Component seconds = Component.translatable("handson_delight.book.seconds",
                    Math.round(ticks / 20F));
            pages.add(new RecipeBook.Page(holder.id(), result.copy(), List.of(food),
                    List.of(new ItemStack(Items.CLOCK)), seconds, false));
        }

        return pages;
    }

    @Override
    public List<ItemStack> inStation(StationView view) {
        /* The six places, in order. */
        List<ItemStack> there = new ArrayList<>();
        // The same six places the stove behaviour uses, empty ones included.
        for (int place = 0; place < 6; place++) {
            there.add(view.state().getItem(StoveStation.place(place)));
        }
        return there;
    }

    @Override
    public Object current(StationView view) {
        // Empty or uncookable places yield no recipe; null means nothing on the grill has one.
        for (ItemStack stack : inStation(view)) {
            Object id = SkilletCooking.holder(view.level(), stack)
                    .map(RecipeHolder::id).orElse(null);
            if (id != null) return id;
        }
        return null;
    }
}

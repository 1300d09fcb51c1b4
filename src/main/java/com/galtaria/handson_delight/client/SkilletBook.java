/*
 * Lists every campfire cooking recipe as a skillet page with a timed clock entry, shows the pan
 * slot's item as the station's contents, and marks the recipe matching that item as current. The
 * pages are rebuilt from the recipe manager on every call.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.CookingTimes;
import com.galtaria.handson_delight.station.SkilletCooking;
import com.galtaria.handson_delight.station.SkilletStation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.block.SkilletBlock;

/** The skillet's recipe book: campfire cooking recipes, timed for the skillet. */
final class SkilletBook implements RecipeBook.Source {
    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        Level level = view.level(); List<RecipeBook.Page> pages = new ArrayList<>();
        for (var holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CAMPFIRE_COOKING)) {
            var recipe = holder.value(); var dish = recipe.getResultItem(level.registryAccess());
            // Recipes with no result or no ingredients are skipped, because a page shows the first
            // ingredient.
            if (dish.isEmpty() || recipe.getIngredients().isEmpty()) continue;
            int ticks = SkilletBlock.getSkilletCookingTime(recipe.getCookingTime(), 0);
            // The per-side time from sideTicks is doubled for the whole duration shown.
            ticks = 2 * SkilletCooking.sideTicks(ticks, 1, CookingTimes.skillet());
            // Ticks are shown as rounded seconds at 20 per second: 130 ticks is 6.5 s, which shows
            // as 7.
            Component duration = Component.translatable("handson_delight.book.seconds", Math.round(ticks / 20f));
            pages.add(new RecipeBook.Page(holder.id(), dish.copy(), List.of(recipe.getIngredients().get(0)),
                    List.of(new ItemStack(Items.CLOCK)), duration, false));
        }
        return pages;
    }

    @Override
    public List<ItemStack> inStation(StationView view) {
        return List.of(view.state().getItem(SkilletStation.PAN_SLOT));
    }

    @Override
    public Object current(StationView view) {
        // Null when the pan item matches no recipe.
        return SkilletCooking.holder(view.level(), view.state().getItem(SkilletStation.PAN_SLOT)).map(h -> h.id()).orElse(null);
    }
}

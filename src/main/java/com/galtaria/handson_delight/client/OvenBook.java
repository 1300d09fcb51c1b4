/*
 * Builds the oven's recipe-book pages from CulturalOven.recipesOf for the station's level, and
 * reports what the oven holds and which recipe it currently matches. The page list is rebuilt on
 * every call to pages. picked only sends a "fill" action carrying the page key, so the filling
 * itself happens wherever that action is handled.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.station.CulturalOven;
import com.galtaria.handson_delight.station.KitchenOven;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The oven's recipe book: a page per oven recipe that needs between one and
 * nine ingredients. The foot shows the heat source (the stove, or a campfire
 * when there is none) and a clock with the baking time. Picking a page asks
 * the station to fill its ingredients.
 */
final class OvenBook implements RecipeBook.Source {
    private static final ResourceLocation STOVE = ResourceLocation.fromNamespaceAndPath("farmersdelight", "stove");

    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        List<RecipeBook.Page> pages = new ArrayList<>();
        // Looked up on each call to pages, so the stove item is shown when it is registered and a
        // campfire otherwise; every page's foot shares this one stack.
        ItemStack heat = BuiltInRegistries.ITEM
                .getOptional(STOVE)
                .map(ItemStack::new)
                .orElse(new ItemStack(Items.CAMPFIRE));
        for (KitchenOven.Baking recipe : CulturalOven.recipesOf(view.level())) {
            // Recipes with no ingredients or more than nine get no page.
            if (recipe.needed().isEmpty() || recipe.needed().size() > 9) continue;
            List<ItemStack> foot = List.of(heat, new ItemStack(Items.CLOCK));
            // Ticks become whole seconds at 20 per second, rounded and floored at 1: 150 ticks
            // gives 7.5, shown as 8; 5 ticks gives 0.25, which rounds to 0 and is shown as 1.
            Component seconds = Component.translatable("handson_delight.book.seconds",
                    Math.max(1, Math.round(recipe.ticks() / 20.0F)));
            pages.add(new RecipeBook.Page(recipe.id(), recipe.result(),
                    recipe.needed(), foot, seconds, false));
        }
        return pages;
    }

    @Override
    public void picked(StationView view, RecipeBook.Page page) {
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", page.key().toString());
        // Holding shift while picking sets "all" to true in the action.
        fill.putBoolean("all", Screen.hasShiftDown());
        view.sendAction("fill", fill);
    }

    @Override
    public List<ItemStack> inStation(StationView view) {
        return List.of(view.state().getItems("ingredients"));
    }

    @Override
    public Object current(StationView view) {
        // Returns the id of the recipe KitchenOven.matching finds for the ingredient slots, or
        // null when none matches.
        return KitchenOven.matching(CulturalOven.recipesOf(view.level()),
                        view.state().getItems("ingredients"))
                .map(KitchenOven.Baking::id)
                .orElse(null);
    }
}

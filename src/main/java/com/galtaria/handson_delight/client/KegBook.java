/*
 * Builds the keg's recipe-book pages and handles picks from them. pages() looks up the keg at the
 * view's position and turns each of its fermenting recipes into a page. A page shows the dish, the
 * non-empty ingredients, a foot row (base drink, warmth item, clock) and a cooking-time label.
 * picked() sends a "fill" action naming the recipe, with whether Shift is held. inStation()
 * reports what the view holds in its "ingredients" slots.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.station.KitchenKeg;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluids;

/**
 * The keg's recipe hints - what goes in, how hot, and for how long.
 */
final class KegBook implements RecipeBook.Source
{
    // Item shown for each temperature level; AIR shows nothing.
    private static final ItemLike[] WARMTH = { Items.AIR, Items.PACKED_ICE,
            Items.SNOW_BLOCK, Items.AIR, Items.TORCH, Items.MAGMA_BLOCK };
    /**
     * In ticks: 3600 at 20 ticks a second is three minutes, the point where the label switches
     * from seconds to minutes.
     */
    private static final int IN_SECONDS = 3600;

    private final String memory;

    KegBook(String memory)
    {
        this.memory = memory;
    }

    @Override
    public String memory()
    {
        return memory;
    }

    @Override
    public List<RecipeBook.Page> pages(StationView view)
    {
        KitchenKeg keg = KitchenKeg.of(view.level().getBlockEntity(view.pos()));
        List<RecipeBook.Page> pages = new ArrayList<>();
        // A block entity that is not a keg yields no pages.
        if (keg == null)
            return pages;
        for (KitchenKeg.Fermenting recipe : keg.handson$recipes())
        {
            // A fluid result is shown as its drink item; if there is none the dish is empty and
            // the recipe is skipped.
            ItemStack dish = recipe.resultItem().isEmpty()
                    ? keg.handson$drinkOf(recipe.resultFluid())
                    : recipe.resultItem();
            // Skip recipes with no result or more ingredients than the keg holds.
            List<Ingredient> ingredients = recipe.ingredients().stream()
                    .filter(ing -> !ing.isEmpty()).toList();
            if (dish.isEmpty() || ingredients.size() > keg.handson$ingredients())
                continue;
            List<ItemStack> foot = new ArrayList<>();
            if (recipe.base() != Fluids.EMPTY)
            {
                ItemStack base = keg.handson$drinkOf(recipe.base());
                if (!base.isEmpty())
                    foot.add(base);
            }
            int warmth = recipe.temperature();
            if (warmth > 0 && warmth < WARMTH.length
                    && WARMTH[warmth].asItem() != Items.AIR)
                foot.add(new ItemStack(WARMTH[warmth]));
            foot.add(new ItemStack(Items.CLOCK));
            // 600 ticks shows 30 seconds and 7200 shows 6 minutes; the max(1, ...) makes 5 ticks
            // show 1 second instead of 0.
            Component time = recipe.ticks() < IN_SECONDS
                    ? Component.translatable("handson_delight.book.seconds",
                            Math.max(1, Math.round(recipe.ticks() / 20f)))
                    : Component.translatable("handson_delight.book.minutes",
                            Math.max(1, Math.round(recipe.ticks() / 1200f)));
            pages.add(new RecipeBook.Page(recipe.id(), dish, ingredients, foot, time, false));
        }
        return pages;
    }

    @Override
    public void picked(StationView view, RecipeBook.Page page)
    {
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", page.key().toString());
        // Shift is read when the pick happens, so holding it asks the station to fill with
        // everything rather than once.
        fill.putBoolean("all", Screen.hasShiftDown());
        view.sendAction("fill", fill);
    }

    @Override
    public List<ItemStack> inStation(StationView view)
    {
        return List.of(view.state().getItems("ingredients"));
    }
}

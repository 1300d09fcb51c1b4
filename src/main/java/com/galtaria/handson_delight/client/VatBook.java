/*
 * Supplies the recipe book with one page per vat aging recipe, read from the view's level. Each
 * page's footer lists an optional warmth item and a clock with the time in seconds, and it carries
 * the recipe's temperature name. The tabs use that same name to sort pages, with a null-keyed tab
 * for all of them. Picking a page sends a fill action to the station. The station contents and the
 * currently matching recipe id let the book mark what is already in place.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.station.KitchenVat;
import com.galtaria.handson_delight.station.VatStation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/// Recipe book pages for the vat's aging recipes.
final class VatBook implements RecipeBook.Source {
    private static final ResourceLocation STOVE = ResourceLocation.fromNamespaceAndPath("farmersdelight", "stove");

    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        List<RecipeBook.Page> pages = new ArrayList<>();
        for (KitchenVat.Aging recipe : KitchenVat.recipes(view.level())) {
            List<ItemStack> foot = new ArrayList<>();
            // Normal temperature gives an empty stack, so its footer holds only the clock.
            ItemStack warmth = warmth(recipe.temperature());
            if (!warmth.isEmpty()) foot.add(warmth);
            foot.add(new ItemStack(Items.CLOCK));
            Component seconds = Component.translatable("handson_delight.book.seconds",
                    Math.max(1, Math.round(recipe.ticks() / 20f)));
            pages.add(new RecipeBook.Page(recipe.id(), recipe.result(), recipe.needed(), foot, seconds,
                    false, recipe.temperature().serializedName()));
        }
        return pages;
    }

    /// The item shown for a temperature: a stove (or a campfire without one) for hot, ice for cold,
    /// nothing for normal.
    private static ItemStack warmth(KitchenVat.Temperature temperature) {
        return switch (temperature) {
            case HOT -> BuiltInRegistries.ITEM.getOptional(STOVE)
                    .map(ItemStack::new).orElse(new ItemStack(Items.CAMPFIRE));
            case COLD -> new ItemStack(Items.ICE);
            case NORMAL -> ItemStack.EMPTY;
        };
    }

    /// A tab for every recipe, then one per temperature.
    @Override
    public List<RecipeBook.Tab> tabs(StationView view) {
        List<RecipeBook.Tab> tabs = new ArrayList<>();
        // The null key marks the tab that shows every page.
        tabs.add(new RecipeBook.Tab(null, new ItemStack(VatStation.VAT.get())));
        for (KitchenVat.Temperature temperature : KitchenVat.Temperature.values()) {
            ItemStack icon = temperature == KitchenVat.Temperature.NORMAL
                    ? new ItemStack(Items.BROWN_MUSHROOM) : warmth(temperature);
            tabs.add(new RecipeBook.Tab(temperature.serializedName(), icon));
        }
        return tabs;
    }

    @Override
    public String memory() {
        return "vat";
    }

    @Override
    public void picked(StationView view, RecipeBook.Page page) {
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", page.key().toString());
        // Holding shift when picking sets the all flag in the fill request.
        fill.putBoolean("all", Screen.hasShiftDown());
        view.sendAction("fill", fill);
    }

    @Override
    public List<ItemStack> inStation(StationView view) {
        List<ItemStack> in = new ArrayList<>(Arrays.asList(view.state().getItems("ingredients")));
        // The container slot is added after the ingredient slots so it is checked against the page
        // too.
        in.add(view.state().getItem(VatStation.CONTAINER_SLOT));
        return in;
    }

    @Override
    public Object current(StationView view) {
        // Null when no aging recipe matches the ingredients in place.
        return KitchenVat.matchingPlaces(KitchenVat.recipes(view.level()), view.state().getItems("ingredients"))
                .map(KitchenVat.Aging::id).orElse(null);
    }
}

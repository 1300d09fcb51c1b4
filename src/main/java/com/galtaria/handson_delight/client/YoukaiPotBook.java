/*
 * Supplies the recipe book with pages for the dishes that the pot block in view can cook, one page
 * per dish whose ingredients all match some item. Picking a page sends a fill action for that
 * dish. The pot found through YoukaiPotBehavior provides both the contents and the current dish;
 * without a pot both are empty or null. The memory key is the station id, kept separately for each
 * station.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.station.KitchenYoukaiPot;
import com.galtaria.handson_delight.station.YoukaiPotLogic;
import com.galtaria.handson_delight.station.YoukaiPotStation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/// Recipe book pages for the dishes the pot in view can make.
final class YoukaiPotBook implements RecipeBook.Source {
    private final String memory;

    YoukaiPotBook(ResourceLocation station) {
        // The station id string becomes the memory key, so each pot station kind remembers its own
        // place in the book.
        this.memory = station.toString();
    }

    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        List<RecipeBook.Page> pages = new ArrayList<>();
        for (KitchenYoukaiPot.Dish dish : YoukaiPotStation.dishes(view.level(),
                view.level().getBlockState(view.pos()))) {
            /* Skip dishes with an ingredient that matches no item. */
            if (dish.ingredients().stream().anyMatch(i -> i.getItems().length == 0)) continue;
            Component seconds = Component.translatable("handson_delight.book.seconds",
                    Math.max(1, Math.round(dish.ticks() / 20f)));
            pages.add(new RecipeBook.Page(dish.id(), dish.result(), dish.ingredients(),
                    List.of(new ItemStack(Items.CLOCK)), seconds, false));
        }
        return pages;
    }

    @Override
    public void picked(StationView view, RecipeBook.Page page) {
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", page.key().toString());
        // Unlike the vat, the request carries only the dish key, with no all flag.
        view.sendAction("fill", fill);
    }

    @Override
    public List<ItemStack> inStation(StationView view) {
        KitchenYoukaiPot pot = YoukaiPotBehavior.pot(view);
        return pot == null ? List.of() : pot.handson$contents();
    }

    @Override
    public Object current(StationView view) {
        KitchenYoukaiPot pot = YoukaiPotBehavior.pot(view);
        if (pot == null) {
            return null;
        }
        // A dish already cooking takes priority over whatever the contents would suggest.
        if (pot.handson$cooking() != null) {
            return pot.handson$cooking();
        }
        List<ItemStack> in = pot.handson$contents();
        // An empty pot marks no dish.
        if (in.isEmpty()) {
            return null;
        }
        return YoukaiPotStation.dishes(pot).stream()
                .filter(dish -> YoukaiPotLogic.missing(dish, in) != null)
                .findFirst().map(KitchenYoukaiPot.Dish::id).orElse(null);
    }

    @Override
    public String memory() {
        return memory;
    }
}

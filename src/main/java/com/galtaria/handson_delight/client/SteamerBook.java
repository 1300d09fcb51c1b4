/*
 * Turns the steamer's recipe steps into book pages, sends a "fill" action when a page is picked,
 * and lists the items on the tower's open rack as the station's contents. The memory key ties the
 * remembered pick to the steamer station's id.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.station.SteamerStation;
import com.galtaria.handson_delight.station.SteamerTower;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/** The steamer's recipe book. Picking a page asks the steamer to fill with that dish;
 *  with shift held the request is marked "all". The pick is remembered per station. */
final class SteamerBook implements RecipeBook.Source {
    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        List<RecipeBook.Page> pages = new ArrayList<>();
        for (var step : SteamerStation.recipes(view.level())) {
            Ingredient ing = step.ingredient();
            // An ingredient that matches no items cannot be shown, so its step gets no page.
            if (ing.getItems().length == 0) continue;
            // Ticks are divided by 1.2 and then by 20 and rounded, with a floor of one second: 240
            // ticks shows as 10, and 10 ticks (0.42 s) shows as 1.
            int seconds = Math.max(1, Math.round(step.ticks() / 1.2f / 20f));
            Component duration = Component.translatable("handson_delight.book.seconds", seconds);
            pages.add(new RecipeBook.Page(step.id(), step.result(), List.of(ing),
                    List.of(new ItemStack(Items.CLOCK)), duration, false));
        }
        return pages;
    }

    @Override
    public void picked(StationView view, RecipeBook.Page page) {
        CompoundTag fill = new CompoundTag(); fill.putString("dish", page.key().toString());
        // Shift is read at the moment of the pick and sent as the "all" flag.
        fill.putBoolean("all", Screen.hasShiftDown());
        view.sendAction("fill", fill);
    }

    @Override
    public List<ItemStack> inStation(StationView view) {
        SteamerTower tower = SteamerBehavior.tower(view);
        List<ItemStack> on = new ArrayList<>();
        // With no tower the station shows as empty.
        if (tower == null) return on;
        int open = SteamerBehavior.openRack(view, tower);
        // Only the four places of the open rack are listed; empty places are skipped and the rest
        // are copied.
        for (int place = 0; place < 4; place++) {
            ItemStack stack = tower.item(open, place);
            if (!stack.isEmpty()) on.add(stack.copy());
        }
        return on;
    }

    @Override
    public String memory() {
        // The key is the steamer station's id string, the same for every steamer.
        return SteamerStation.ID.toString();
    }
}

/*
 * Supplies the grill's pages to the recipe book. Each pages entry is built from one KitchenGrill
 * recipe. picked turns a chosen page into a "place" action taken from the player's inventory, and
 * inStation and current read the two grill places to find the recipe already on the grill.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.station.GrillStation;
import com.galtaria.handson_delight.station.KitchenGrill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class GrillBook implements RecipeBook.Source {

    @Override
    public List<RecipeBook.Page> pages(StationView station) {
        List<RecipeBook.Page> out = new ArrayList<>();
        for (KitchenGrill.Grilling grilling : KitchenGrill.recipes(station.level())) {
            // Ticks become whole seconds, with a minimum of 1. 30 ticks gives 2, and 5 ticks
            // rounds to 0 and is raised to 1.
            Component time = Component.translatable("handson_delight.book.seconds",
                    Math.max(1, Math.round(grilling.ticks() / 20f)));
            out.add(new RecipeBook.Page(grilling.id(), grilling.result(), List.of(grilling.ingredient()),
                    List.of(new ItemStack(Items.CAMPFIRE), new ItemStack(Items.CLOCK)), time, false));
        }
        return out;
    }

    @Override
    public void picked(StationView station, RecipeBook.Page page) {
        if (page.ingredients().isEmpty()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            // Only the first ingredient is tested, and only the first matching slot is sent; the
            // method returns after that one action.
            if (page.ingredients().get(0).test(inventory.items.get(slot))) {
                CompoundTag tag = new CompoundTag();
                // "from" is the index in inventory.items.
                tag.putInt("from", slot);
                // Without shift, place a single item on the first free place.
                if (!Screen.hasShiftDown()) {
                    tag.putBoolean("one", true);
                    tag.putInt("place", GrillBehavior.firstFree(station));
                }
                station.sendAction("place", tag);
                return;
            }
        }
    }

    @Override
    public List<ItemStack> inStation(StationView station) {
        List<ItemStack> out = new ArrayList<>();
        // Only places 0 and 1 are read, so this assumes the grill has two places.
        for (int place = 0; place < 2; place++) out.add(station.state().getItem(GrillStation.place(place)));
        return out;
    }

    @Override
    public Object current(StationView station) {
        // The first recipe matched by anything on the grill.
        for (ItemStack place : inStation(station)) {
            Object id = KitchenGrill.recipe(station.level(), place).map(KitchenGrill.Grilling::id).orElse(null);
            if (id != null) return id;
        }
        return null;
    }
}

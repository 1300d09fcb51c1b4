/*
 * Feeds the recipe book the basin's skewering recipes and reports what the basin holds. pages
 * lists each recipe's ingredients as the tool, then the food repeated foodCount times, then the
 * side repeated sideCount times unless the recipe is plain. picked asks the server to fill the
 * basin for a page's recipe, and current names the first recipe whose food matches either
 * compartment.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.station.BasinStation;
import com.galtaria.handson_delight.station.KitchenBasin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Recipe book pages for the basin's skewering recipes. */
final class BasinBook implements RecipeBook.Source {
    @Override
    public List<RecipeBook.Page> pages(StationView scene) {
        List<RecipeBook.Page> out = new ArrayList<>();
        for (KitchenBasin.Skewering recipe : KitchenBasin.recipes(scene.level())) {
            List<Ingredient> ings = new ArrayList<>();
            ings.add(recipe.tool());
            for (int i = 0; i < recipe.foodCount(); i++) ings.add(recipe.food());
            // Plain recipes list no side, whatever their side count.
            for (int i = 0; !recipe.plain() && i < recipe.sideCount(); i++) ings.add(recipe.side());
            out.add(new RecipeBook.Page(recipe.id(), recipe.result(), ings, java.util.List.of(),
                Component.empty(), false));
        }
        return out;
    }

    @Override
    public void picked(StationView scene, RecipeBook.Page page) {
        CompoundTag data = new CompoundTag();
        // The page key is sent as text; shift asks for as many as possible.
        data.putString("dish", page.key().toString());
        data.putBoolean("all", Screen.hasShiftDown());
        scene.sendAction("fill", data);
    }

    @Override
    public List<ItemStack> inStation(StationView scene) {
        List<ItemStack> items = new ArrayList<>();
        // Compartment 0 comes first, then 1.
        for (int i = 0; i < 2; i++) items.add(scene.state().getItem(BasinStation.compartment(i)));
        return items;
    }

    @Override
    public Object current(StationView scene) {
        ItemStack a = scene.state().getItem(BasinStation.compartment(0));
        ItemStack b = scene.state().getItem(BasinStation.compartment(1));
        // Only the food ingredient is tested, so the side and tool play no part; with no match the
        // result is null.
        return KitchenBasin.recipes(scene.level()).stream()
            .filter(r -> r.food().test(a) || r.food().test(b))
            .findFirst().map(KitchenBasin.Skewering::id).orElse(null);
    }
}

/*
 * Turns the kettle at the viewed position into recipe book pages. Each page is one brewing whose
 * drink resolves to an item and whose ingredients fit the kettle, with the base drink and a clock
 * beside it and the brewing time as its cost. Picking a page sends a "fill" action carrying the
 * recipe id and whether shift is held. inStation gives the book the contents of the "ingredients"
 * slot group.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.CookingTimes;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.station.KitchenKettle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Recipe book pages for the kitchen kettle: one per brewing it can make, showing its ingredients,
 * its base drink and its brewing time.
 */
final class KettleBook implements RecipeBook.Source {

    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        // KitchenKettle.of yields null when the block entity at the position is not a kettle. In
        // that case the book gets no pages.
        KitchenKettle kettle = KitchenKettle.of(view.level().getBlockEntity(view.pos()));
        List<RecipeBook.Page> out = new ArrayList<>();
        if (kettle == null) return out;

        for (KitchenKettle.Brewing recipe : kettle.handson$recipes()) {
            ItemStack dish = kettle.handson$drinkOf(recipe.result());
            // Empty ingredient slots are dropped, so only real ingredients appear on the page and
            // count against the kettle's slots.
            List<Ingredient> goes = recipe.ingredients().stream()
                    .filter(ingredient -> !ingredient.isEmpty()).toList();
            // Skips a recipe whose result has no drink item, or whose ingredients outnumber the
            // slots this kettle has.
            if (dish.isEmpty() || goes.size() > kettle.handson$ingredients()) continue;

            List<ItemStack> beside = new ArrayList<>();
            // The base drink is optional. When it is missing, the clock becomes the only item
            // beside the ingredients.
            ItemStack base = kettle.handson$drinkOf(recipe.base());
            if (!base.isEmpty()) beside.add(base);
            beside.add(new ItemStack(Items.CLOCK));

            // base amount plus brewing ticks when the kettle boils first, otherwise the scaled brewing time
            int total = kettle.handson$boilsFirst()
                    ? recipe.baseAmount() + recipe.ticks()
                    : HandsOnConfig.scaled(recipe.ticks(), CookingTimes.kettle());
            // under two minutes reads in seconds (at least one), longer in minutes
            Component cost = total < 2400
                    ? Component.translatable("handson_delight.book.seconds",
                            Math.max(1, Math.round(total / 20f)))
                    : Component.translatable("handson_delight.book.minutes",
                            Math.round(total / 1200f));

            // The cost line counts 20 ticks per second. With total = 10, seconds = round(0.5) = 1.
            // With total = 5, round(0.25) = 0, which is raised to 1. With total = 3000, the time
            // is past the 2400 mark and reads round(2.5) = 3 minutes.
            out.add(new RecipeBook.Page(recipe.id(), dish, goes, beside, cost, false));
        }
        return out;
    }

    @Override
    public void picked(StationView view, RecipeBook.Page page) {
        // The page key is the recipe id taken from pages(), so the action names the brewing that
        // was picked.
        CompoundTag arg = new CompoundTag();
        arg.putString("dish", page.key().toString());
        // With shift held, "all" asks the station to fill as many drinks as it can rather than
        // one.
        arg.putBoolean("all", Screen.hasShiftDown());
        view.sendAction("fill", arg);
    }

    @Override
    public List<ItemStack> inStation(StationView view) {
        // Wraps the "ingredients" item group in a list, for the book to compare against each
        // page's ingredients.
        return List.of(view.state().getItems("ingredients"));
    }
}

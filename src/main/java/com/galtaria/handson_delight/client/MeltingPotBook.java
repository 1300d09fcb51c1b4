/*
 * Supplies the recipe book for the melting pot. It lists each melting recipe as a page showing the
 * container of fluid the pot gives out, the input item and a heat and time footer. It sends the
 * chosen recipe to the station as a "fill" action and reports which recipe the input slot
 * currently matches. Every lookup reads the block entity or station state through the StationView,
 * so nothing is cached between calls.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.station.KitchenMeltingPot;
import com.galtaria.handson_delight.station.MeltingPotStation;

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
 * Recipe book pages for the melting pot ({@link RecipeBook.Source}): each melting recipe whose fluid the pot can
 * hand out in a container.
 */
final class MeltingPotBook implements RecipeBook.Source {
    private static final ResourceLocation STOVE = ResourceLocation.fromNamespaceAndPath("farmersdelight", "stove");

    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        // pot is null when the block entity is not a melting pot. Every dish then stays empty, so
        // the book shows no pages.
        KitchenMeltingPot pot = KitchenMeltingPot.of(view.level().getBlockEntity(view.pos()));
        List<RecipeBook.Page> pages = new ArrayList<>();
        // The heat icon is the stove when it is registered, else a campfire.
        ItemStack heat = BuiltInRegistries.ITEM.getOptional(STOVE).map(ItemStack::new)
                .orElse(new ItemStack(Items.CAMPFIRE));
        for (KitchenMeltingPot.Melting recipe : KitchenMeltingPot.recipes(view.level())) {
            ItemStack dish = pot == null ? ItemStack.EMPTY : pot.handson$containerOf(recipe.fluid());
            if (dish.isEmpty()) { // fluid without a container: nothing to hand out
                continue;
            }
            // A bucket counts as one; other containers one per 250 units of fluid.
            int count = dish.is(recipe.fluid().getBucket()) ? 1 : Math.max(1, recipe.amount() / 250);
            List<ItemStack> foot = List.of(heat, new ItemStack(Items.CLOCK));
            // Ticks become whole seconds at 20 per second, rounded and never below 1. Example: 30
            // ticks show 2 and 5 ticks show 1.
            Component seconds = Component.translatable("handson_delight.book.seconds",
                            Math.max(1, Math.round(recipe.ticks() / 20.0F)));
            pages.add(new RecipeBook.Page(recipe.id(), dish.copyWithCount(count), List.of(recipe.input()), foot, seconds, false));
        }
        return pages;
    }

    @Override
    public String memory() {
        // The key under which the book keeps its state for this station kind.
        return "melting_pot";
    }

    @Override
    public void picked(StationView view, RecipeBook.Page page) {
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", page.key().toString()); // the picked recipe's id
        // Holding shift asks the station to fill with as many as it can, rather than a single one.
        fill.putBoolean("all", Screen.hasShiftDown());
        view.sendAction("fill", fill);
    }

    @Override
    public List<ItemStack> inStation(StationView view) {
        return List.of(view.state().getItem(MeltingPotStation.INPUT_SLOT));
    }

    @Override
    public Object current(StationView view) {
        // Returns the id of the recipe whose input matches what sits in the input slot, or null
        // when none does.
        return KitchenMeltingPot.melting(KitchenMeltingPot.recipes(view.level()),
                        view.state().getItem(MeltingPotStation.INPUT_SLOT))
                .map(KitchenMeltingPot.Melting::id).orElse(null);
    }
}

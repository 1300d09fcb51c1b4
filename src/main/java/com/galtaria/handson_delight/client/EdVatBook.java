/*
 * Builds the aging vat's recipe-book pages from KitchenEdVat recipes and tracks what the vat holds
 * and is making. Each page lists the item ingredients, then containers able to supply the recipe's
 * fluid, then the serving container; the foot row shows stage items, lids and a clock with the
 * aging time in days. Tabs sort pages by serving container. inStation() and current() read the
 * station state's "ingredients" items and its "fluid" and "making" data strings, and picking a
 * page sends a "fill" action.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.RecipeParts;
import com.galtaria.handson_delight.station.KitchenEdVat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;

final class EdVatBook implements RecipeBook.Source {

    /**
     * A Minecraft day in ticks, used to turn aging ticks into whole days.
     */
    private static final int DAY = 24000;

    @Override
    public List<RecipeBook.Page> pages(StationView station) {
        List<RecipeBook.Page> out = new ArrayList<>();
        KitchenEdVat.Access access = KitchenEdVat.access();
        for (KitchenEdVat.Aging recipe : KitchenEdVat.recipes(station.level())) {
            List<Ingredient> ingredients = new ArrayList<>(recipe.ingredients());
            // Fluid containers are only listed when KitchenEdVat.access() is available and the
            // recipe needs a fluid.
            if (access != null && !recipe.fluids().isEmpty()) {
                List<ItemStack> containers = new ArrayList<>();
                for (Fluid fluid : recipe.fluids()) containers.addAll(access.containersOf(fluid));
                // Recipes needing at least a full bucket (1000) list buckets first; smaller
                // amounts put other containers first. The sort key is "does this item's
                // bucket-ness mismatch", and false sorts before true, so a 250 amount puts bottles
                // ahead of buckets.
                boolean bucketful = recipe.amount() >= 1000;
                containers.sort(Comparator.comparing(stack -> (stack.getItem() instanceof BucketItem) != bucketful));
                // All fluid containers go into one ingredient, so they share a single slot on the
                // page rather than one slot each.
                if (!containers.isEmpty())
                    ingredients.add(Ingredient.of(containers.stream()));
            }
            // The serving container, when the recipe has one, comes after the fluid slot.
            if (!recipe.container().isEmpty())
                ingredients.add(Ingredient.of(recipe.container().getItem()));
            List<ItemStack> foot = new ArrayList<>();
            // Stage items use only the first item of their ingredient at count 1, and a lid stage
            // adds the lid item, in stage order; the clock always comes last.
            for (KitchenEdVat.Stage stage : recipe.stages()) {
                if (stage.wantsItem() && RecipeParts.items(stage.ingredient()).length > 0)
                    foot.add(RecipeParts.items(stage.ingredient())[0].copyWithCount(1));
                if (stage.lid()) foot.add(new ItemStack(KitchenEdVat.lid()));
            }
            foot.add(new ItemStack(Items.CLOCK));
            // Rounded to whole days with a floor of one: 36000 ticks gives 1.5, rounded to 2, and
            // 6000 ticks gives 0.25, rounded to 0 and then raised to 1.
            Component days = Component.translatable("handson_delight.book.days",
                Math.max(1, Math.round(recipe.ticks() / (float) DAY)));
            out.add(new RecipeBook.Page(recipe.id(), recipe.result(), ingredients, foot, days,
                false, kind(recipe)));
        }
        return out;
    }

    private static String kind(KitchenEdVat.Aging recipe) {
        // Kind keys match the tab keys below; any container that is not a glass bottle or bowl, an
        // empty one included, goes under "other".
        return recipe.container().is(Items.GLASS_BOTTLE) ? "bottle"
            : recipe.container().is(Items.BOWL) ? "bowl" : "other";
    }

    @Override
    public List<RecipeBook.Tab> tabs(StationView station) {
        return List.of(
            new RecipeBook.Tab(null, new ItemStack(KitchenEdVat.vat()),
                Component.translatable("handson_delight.book.tab.all")),
            new RecipeBook.Tab("bottle", new ItemStack(Items.GLASS_BOTTLE),
                Component.translatable("handson_delight.book.tab.in_bottles")),
            new RecipeBook.Tab("bowl", new ItemStack(Items.BOWL),
                Component.translatable("handson_delight.book.tab.in_bowls")),
            new RecipeBook.Tab("other", new ItemStack(Items.LILY_PAD),
                Component.translatable("handson_delight.book.tab.other_containers")));
    }

    @Override
    public String memory() {
        return "ed_vat";
    }

    @Override
    public void picked(StationView station, RecipeBook.Page page) {
        CompoundTag arg = new CompoundTag();
        arg.putString("dish", page.key().toString());
        arg.putBoolean("all", Screen.hasShiftDown());
        station.sendAction("fill", arg);
    }

    @Override
    public List<ItemStack> inStation(StationView station) {
        // Besides the ingredient slots, the stored fluid counts as every container that can hold
        // it, so fluid pages can match; an empty or unparsable "fluid" string adds nothing.
        List<ItemStack> in = new ArrayList<>(Arrays.asList(station.state().getItems("ingredients")));
        KitchenEdVat.Access access = KitchenEdVat.access();
        String fluid = station.state().data().getString("fluid");
        ResourceLocation id = fluid.isEmpty() ? null : ResourceLocation.tryParse(fluid);
        if (access != null && id != null)
            in.addAll(access.containersOf(BuiltInRegistries.FLUID.get(id)));
        return in;
    }

    @Override
    public Object current(StationView station) {
        // A recipe already being made wins; otherwise the recipe matching the ingredient slots is
        // taken, or null when none match.
        String making = station.state().data().getString("making");
        if (!making.isEmpty()) return ResourceLocation.tryParse(making);
        return KitchenEdVat.matchingPlaces(KitchenEdVat.recipes(station.level()),
            station.state().getItems("ingredients")).map(KitchenEdVat.Aging::id).orElse(null);
    }
}

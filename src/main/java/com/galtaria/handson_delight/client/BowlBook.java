/*
 * Lists the mixing bowl's recipes for the recipe book and sorts them into tabs by the container
 * the result is served in. Each page shows the recipe's needed items, the first utensil as its
 * foot, and a stir count line. It also turns liquids poured into the bowl into display items, so
 * an item that pours a liquid can be matched against recipe ingredients, and it reports the bowl's
 * contents the same way. Picking any page sends a fill action to the server.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.RecipeParts;
import com.galtaria.handson_delight.station.BowlStation;
import com.galtaria.handson_delight.station.KitchenBowl;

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

/** The mixing bowl's pages — what it makes, filed by what the result comes in. */
final class BowlBook implements RecipeBook.Source {
    /**
     * Page kinds, matched by the tab keys of the same value in tabs().
     */
    private static final String IN_BOWLS = "bowl";
    private static final String IN_BOTTLES = "bottle";
    private static final String LOOSE = "loose";

    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        List<RecipeBook.Page> pages = new ArrayList<>();
        for (KitchenBowl.Mixing recipe : KitchenBowl.recipes(view.level())) {
            List<ItemStack> foot = new ArrayList<>();
            ItemStack[] utensils = RecipeParts.items(recipe.utensil());
            // Only the first utensil is shown, at count 1, whatever count the ingredient lists.
            if (utensils.length > 0) foot.add(utensils[0].copyWithCount(1));
            Component stirs = Component.translatable("handson_delight.book.stirs", recipe.stirs());
            pages.add(new RecipeBook.Page(recipe.id(), recipe.result(), recipe.needed(), foot, stirs, false, kind(recipe)));
        }
        return pages;
    }

    private static String kind(KitchenBowl.Mixing recipe) {
        // A recipe with no container files as loose. A glass bottle files as bottled, and every
        // other container files as bowled.
        if (!recipe.hasContainer()) return LOOSE;
        return recipe.container().is(Items.GLASS_BOTTLE) ? IN_BOTTLES : IN_BOWLS;
    }

    @Override
    public List<RecipeBook.Tab> tabs(StationView view) {
        // If that item isn't registered, sugar stands in as the loose tab's icon.
        ItemStack dough = BuiltInRegistries.ITEM.getOptional(FarmersDelightContent.id("wheat_dough"))
                .map(ItemStack::new).orElse(new ItemStack(Items.SUGAR));
        return List.of(
                new RecipeBook.Tab(null, new ItemStack(BowlStation.BOWL.get()), Component.translatable("handson_delight.book.tab.all")),
                new RecipeBook.Tab(IN_BOWLS, new ItemStack(Items.BOWL), Component.translatable("handson_delight.book.tab.in_bowls")),
                new RecipeBook.Tab(IN_BOTTLES, new ItemStack(Items.GLASS_BOTTLE), Component.translatable("handson_delight.book.tab.in_bottles")),
                new RecipeBook.Tab(LOOSE, dough, Component.translatable("handson_delight.book.tab.loose")));
    }

    @Override
    public String memory() {
        // Fixed memory key, shared by every mixing bowl.
        return "mixing_bowl";
    }

    /** An item that pours a liquid into the bowl counts as that liquid's shown item, scaled by the amount it pours. */
    @Override
    public ItemStack asIngredient(StationView view, ItemStack stack) {
        KitchenBowl bowl = KitchenBowl.of(view.level().getBlockEntity(view.pos()));
        // An empty stack or a missing bowl entity yields no liquid, and the stack is returned
        // unchanged.
        KitchenBowl.Liquid liquid = bowl != null && !stack.isEmpty() ? bowl.handson$liquidOf(stack) : null;
        if (liquid == null) return stack;
        ItemStack shown = KitchenBowl.shown(liquid.fluid(), 250);
        // Also unchanged when the liquid has no display item or the stack already is that item,
        // which avoids a second scaling.
        if (shown.isEmpty() || ItemStack.isSameItem(shown, stack)) return stack;
        // Units per poured item are the amount divided by 250 with integer division, at least 1,
        // times the stack size. For example, an amount of 500 with a stack of 2 gives 4, while an
        // amount of 100 gives 1 per item.
        return shown.copyWithCount(Math.max(1, liquid.amount() / 250) * stack.getCount());
    }

    @Override
    public void picked(StationView view, RecipeBook.Page page) {
        // Any page is sent as fill, with no check that its key is known; shift held asks for all.
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", page.key().toString());
        fill.putBoolean("all", Screen.hasShiftDown());
        view.sendAction("fill", fill);
    }

    /** The bowl's ingredients, plus its liquids read from the block entity. */
    @Override
    public List<ItemStack> inStation(StationView view) {
        List<ItemStack> in = new ArrayList<>(Arrays.asList(view.state().getItems("ingredients")));
        KitchenBowl bowl = KitchenBowl.of(view.level().getBlockEntity(view.pos()));
        if (bowl != null) {
            for (KitchenBowl.Liquid liquid : bowl.handson$liquids()) {
                ItemStack shown = KitchenBowl.shown(liquid.fluid(), 250);
                // Each liquid uses the same scaling as asIngredient without a stack count. A
                // liquid with no display item is left out.
                if (!shown.isEmpty()) in.add(shown.copyWithCount(Math.max(1, liquid.amount() / 250)));
            }
        }
        return in;
    }

    @Override
    public Object current(StationView view) {
        String making = view.state().data().getString("making");
        // An empty or unparseable making value gives no current page.
        return making.isEmpty() ? null : ResourceLocation.tryParse(making);
    }
}

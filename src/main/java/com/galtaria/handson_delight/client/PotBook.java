/*
 * Builds cooking-pot recipe-book pages, filters them by the pot's slot count, and on a scroll pot
 * adds scroll ingredients, recipe kinds and tabs. Every method looks up the block entity at the
 * station's position afresh and asks ScrollPot.of whether it is a scroll pot; a null answer means
 * a plain pot. Pages carry a kind string that matches a tab key. current first matches the pot's
 * contents, then a scroll pot's waiting recipe, and then the finished meal.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.handson_delight.CookingTimes;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.station.CookingPotStation;
import com.galtaria.handson_delight.station.KitchenPot;
import com.galtaria.handson_delight.station.PotLogic;
import com.galtaria.handson_delight.station.ScrollPot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/**
 * The cooking pot's recipe book. A page per pot recipe; on a scroll pot a
 * recipe's school scroll joins its ingredients. Pages that take anything, or
 * need more ingredients than the pot holds, are hidden.
 */
final class PotBook implements RecipeBook.Source {
    private static final String OWN = "own";
    private static final String FARMERS_DELIGHT = "farmersdelight";

    /**
     * Ingredient capacity: a recipe needing more non-empty ingredients than this is left out of
     * the book.
     */
    private final int slots;

    PotBook(int slots) {
        this.slots = slots;
    }

    @Override
    public List<RecipeBook.Page> pages(StationView view) {
        Level level = view.level();
        BlockEntity pot = level.getBlockEntity(view.pos());
        List<RecipeBook.Page> pages = new ArrayList<>();
        ScrollPot scrolls = ScrollPot.of(pot);
        for (RecipeHolder<CookingPotRecipe> holder : KitchenPot.recipes(pot, level)) {
            CookingPotRecipe recipe = holder.value();
            // Recipes that PotLogic reports as taking anything get no page.
            if (PotLogic.takesAnything(recipe)) continue;
            // Empty ingredients are dropped before counting, so blank entries in a recipe's list
            // do not count toward the slot limit.
            List<Ingredient> ingredients = recipe.getIngredients().stream()
                    .filter(ingredient -> !ingredient.isEmpty())
                    .toList();
            // The slot check runs before the scroll is added, so a recipe that fills every slot
            // still gets a page on a scroll pot.
            if (ingredients.size() > this.slots) continue;
            ResourceLocation school = scrolls == null ? null : scrolls.handson$schoolFor(recipe);
            if (school != null) {
                // Copied first because toList returns an unmodifiable list.
                ingredients = new ArrayList<>(ingredients);
                ingredients.add(scrolls.handson$scrollIngredient(school));
            }
            List<ItemStack> foot = new ArrayList<>();
            // When the recipe has a container, it is shown in the foot ahead of the clock.
            ItemStack container = KitchenPot.containerOf(pot, recipe, level.registryAccess());
            if (!container.isEmpty()) foot.add(container);
            foot.add(new ItemStack(Items.CLOCK));
            // The cook time is scaled by the cooking-pot factor and divided by the speed at 1: 200
            // ticks at factor 1 and speed 1 gives 10 s.
            Component seconds = Component.translatable("handson_delight.book.seconds",
                    Math.round(recipe.getCookTime() * CookingTimes.cookingPot() / 20.0F / PotLogic.speed(1)));
            // Null on a plain pot; on a scroll pot it is OWN or FARMERS_DELIGHT, the same keys the
            // tabs use.
            String kind = scrolls == null ? null
                    : scrolls.handson$isOwnRecipe(recipe) ? OWN : FARMERS_DELIGHT;
            pages.add(new RecipeBook.Page(holder.id(),
                    KitchenPot.resultOf(pot, recipe, level.registryAccess()),
                    ingredients, foot, seconds, true, kind));
        }
        return pages;
    }

    @Override
    public void picked(StationView view, RecipeBook.Page page) {
        CompoundTag fill = new CompoundTag();
        fill.putString("dish", page.key().toString());
        fill.putBoolean("all", Screen.hasShiftDown());
        view.sendAction("fill", fill);
    }

    /**
     * A scroll pot gets three tabs: every recipe, its own recipes, and
     * Farmer's Delight's. A plain pot has no tabs at all.
     */
    @Override
    public List<RecipeBook.Tab> tabs(StationView view) {
        // A plain pot gets an empty list rather than a single tab.
        if (ScrollPot.of(view.level().getBlockEntity(view.pos())) == null) return List.of();
        return List.of(
                new RecipeBook.Tab(null, new ItemStack(Items.COMPASS)),
                new RecipeBook.Tab(OWN, new ItemStack(FarmersDelightContent.ALCHEMIST_POT.get())),
                new RecipeBook.Tab(FARMERS_DELIGHT,
                        new ItemStack(BuiltInRegistries.ITEM.get(FarmersDelightContent.id("cooking_pot")))));
    }

    @Override
    public String memory() {
        // The same string is returned whether or not the pot has scrolls.
        return "alchemist_pot";
    }

    @Override
    public List<ItemStack> inStation(StationView view) {
        return ScrollPot.of(view.level().getBlockEntity(view.pos())) == null
                ? List.of(view.state().getItems("ingredients"))
                // A scroll pot also counts the item in its scroll slot.
                : Stream.concat(Stream.of(view.state().getItems("ingredients")),
                        Stream.of(view.state().getItem(CookingPotStation.SCROLL_SLOT))).toList();
    }

    @Override
    public Object current(StationView view) {
        Level level = view.level();
        // Goes through inStation, so on a scroll pot the scroll item counts toward matching.
        List<ItemStack> food = inStation(view);
        Optional<RecipeHolder<CookingPotRecipe>> cooking = KitchenPot.findRecipe(
                level.getBlockEntity(view.pos()), level, food);
        // On a scroll pot, fall back to the recipe it is waiting on.
        ScrollPot scrolls = ScrollPot.of(level.getBlockEntity(view.pos()));
        if (cooking.isEmpty() && scrolls != null) cooking = scrolls.handson$waiting(level, food);
        if (cooking.isPresent()) return cooking.get().id();
        // Otherwise name the first recipe whose result matches the finished meal.
        ItemStack meal = view.state().getItem(CookingPotStation.MEAL_SLOT);
        // Compares items only, ignoring count and components. When several recipes make the same
        // item, the first in KitchenPot.recipes order wins, and an empty meal slot gives null.
        return meal.isEmpty() ? null
                : KitchenPot.recipes(level.getBlockEntity(view.pos()), level).stream()
                .filter(recipe -> KitchenPot.resultOf(level.getBlockEntity(view.pos()),
                        recipe.value(), level.registryAccess()).is(meal.getItem()))
                .map(RecipeHolder::id).findFirst().orElse(null);
    }
}

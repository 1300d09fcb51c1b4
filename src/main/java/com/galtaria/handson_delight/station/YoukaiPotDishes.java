/*
 * Builds, and caches per recipe manager, the list of pot dishes a level can cook. of() takes the
 * manager's by-name recipe map through the accessor mixin and keeps the cached list while that
 * same map object is in place, reading again once it differs. read() walks every recipe of the
 * youkaisfeasts pot_cooking type and gets its input, result and process time through public
 * no-argument methods found by reflection. A recipe is kept only with a result, a pot to give back
 * and at least one ingredient. A recipe that fails to read is skipped.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.mixin.RecipeManagerAccessor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * What the pot can be filled to cook — read out of Youkai's Feasts' own
 * cooking recipes, by the recipe's accessors, looked up by name. A pot recipe
 * that does not read as one is skipped and told, once.
 */
public final class YoukaiPotDishes {

    /** {@code youkaisfeasts:pot_cooking} — the recipe type, by name, as the mod registers it. */
    private static final ResourceLocation COOKING =
            ResourceLocation.tryBuild("youkaisfeasts", "pot_cooking");

    /** Read out of the recipe map once per map, and read again when the map is replaced. */
    private static final Map<RecipeManager, Cached> READ = new WeakHashMap<>();

    /**
     * Set by the first recipe that fails to read and never cleared, so only one warning is ever
     * logged, even across reloads.
     */
    private static boolean warned;

    private YoukaiPotDishes() {}

    /** The dishes this level's recipe manager can cook, as of now. Never null. */
    public static List<KitchenYoukaiPot.Dish> of(Level level) {
        // A null level gets an empty immutable list, keeping the never-null promise.
        if (level == null) return List.of();
        RecipeManager recipes = level.getRecipeManager();

        // The recipe map itself tells whether the recipes were reloaded.
        Map<?, ?> map = ((RecipeManagerAccessor) recipes).handson$byName();
        // WeakHashMap is not synchronized, so every lookup and store, and the read() that sets
        // warned, run under this one lock.
        synchronized (READ) {
            Cached hit = READ.get(recipes);
            // Compared by identity, not equals: a different map object means a new read, while the
            // same object means the cached dishes still hold.
            if (hit == null || hit.from() != map) {
                hit = new Cached(map, read(recipes));
                READ.put(recipes, hit);
            }
            return hit.dishes();
        }
    }

    /**
     * The map instance the dishes were read from, paired with the immutable list read out of it.
     */
    private record Cached(Map<?, ?> from, List<KitchenYoukaiPot.Dish> dishes) {}

    private static List<KitchenYoukaiPot.Dish> read(RecipeManager recipes) {
        List<KitchenYoukaiPot.Dish> out = new ArrayList<>();
        // With no such recipe type registered, there is nothing to cook and the list is empty.
        Optional<RecipeType<?>> type = BuiltInRegistries.RECIPE_TYPE.getOptional(COOKING);
        if (type.isEmpty()) return out;

        // Cast through raw List so holders of a recipe type with an unknown recipe class can be
        // walked untyped.
        for (RecipeHolder<?> holder : (List<RecipeHolder<?>>) (List) recipes.getAllRecipesFor(type.get())) {
            Object recipe = holder.value();
            try {
                // List.copyOf throws NullPointerException on a null list or element, which the
                // catch below takes as an unreadable recipe.
                List<Ingredient> ingredients = List.copyOf(
                        (List<Ingredient>) call(recipe, "getInput"));
                // Copied so the cached dish does not share its stack with the recipe; a return of
                // the wrong type throws ClassCastException, also caught.
                ItemStack result = ((ItemStack) call(recipe, "getResult")).copy();
                // A null process time fails on unboxing and is caught like any other unreadable
                // recipe.
                int time = (Integer) call(recipe, "getProcessTime");
                // The pot is read as the result item's crafting remainder; YoukaiPotStation.dishes
                // later matches it against the item of an empty pot block.
                Item pot = result.getItem().getCraftingRemainingItem();

                // A pot recipe with no result, no pot back or no ingredients
                // is not cooked here.
                if (result.isEmpty() || pot == null || pot == Items.AIR || ingredients.isEmpty()) {
                    continue;
                }
                out.add(new KitchenYoukaiPot.Dish(holder.id(), result, ingredients, time, pot));
            }
            catch (ReflectiveOperationException | RuntimeException e) {
                // Only the first failure is logged, with the recipe's id and the exception; later
                // ones are skipped without a word.
                if (!warned) {
                    warned = true;
                    HandsOnDelight.LOGGER.warn(
                            "A pot recipe of Youkai's Feasts is not what the station knows: {}",
                            holder.id(), e);
                }
            }
        }
        // Immutable, so the one cached list can be handed to every caller.
        return List.copyOf(out);
    }

    /**
     * getMethod finds only public methods, inherited ones included; an exception thrown inside the
     * method comes back wrapped as an InvocationTargetException, a ReflectiveOperationException.
     */
    private static Object call(Object target, String name) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(name);
        return method.invoke(target);
    }
}

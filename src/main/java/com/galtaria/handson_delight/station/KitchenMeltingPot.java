/*
 * Describes a melting pot block entity and reads its melting recipes from the recipe manager.
 * recipes goes through Recipes.of, which compares the current source from KitchenRecipes.source
 * with the one it last read from and rebuilds the list only when they differ. The list and its
 * source are static, shared by every caller and updated under one lock. Each recipe is read by
 * reflection from public fields and methods, and melting then picks the first entry whose input
 * accepts a stack.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.KitchenRecipes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * A melting pot block entity, as the stations see it.
 */
public interface KitchenMeltingPot {

    /**
     * Namespace for the MELTING recipe type key.
     */
    String MOD_ID = "extradelight";

    int INPUT_SLOT = 0;
    int TANK = 6000;
    /**
     * Recipe type key that readAll compares each recipe's registered type against.
     */
    ResourceLocation MELTING = ResourceLocation.fromNamespaceAndPath(MOD_ID, "melting_pot");

    static KitchenMeltingPot of(BlockEntity entity) {
        return entity instanceof KitchenMeltingPot pot ? pot : null;
    }

    BlockEntity handson$blockEntity();

    ItemStack handson$input();

    void handson$setInput(ItemStack stack);

    Fluid handson$fluid();

    int handson$amount();

    int handson$cookTime();

    int handson$cookTimeTotal();

    boolean handson$isHeated();

    ItemStack handson$draw(ItemStack bucket);

    ItemStack handson$containerOf(Fluid fluid);

    /** What a pot melts, read once off the recipe manager. */
    record Melting(ResourceLocation id, Ingredient input, Fluid fluid, int amount, int ticks) {}

    static List<Melting> recipes(Level level) {
        return Recipes.of(level);
    }

    /** The first recipe taking the stack; none for an empty stack. */
    static Optional<Melting> melting(List<Melting> recipes, ItemStack ingredient) {
        // The empty-stack check comes before any ingredient test.
        if (ingredient.isEmpty()) return Optional.empty();
        // List order decides which recipe wins when several accept the stack.
        return recipes.stream().filter(r -> r.input().test(ingredient)).findFirst();
    }

    /**
     * Melting recipes, read reflectively off the recipe manager and cached until the manager changes.
     */
    final class Recipes {

        /**
         * Held weakly so the cache does not keep an old manager alive. Once that manager is
         * collected, get() returns null, and a different manager triggers a reread.
         */
        private static WeakReference<Object> readFrom = new WeakReference<>(null);
        /**
         * Starts empty and is replaced as a whole.
         */
        private static List<Melting> read = List.of();

        private Recipes() {
        }

        static synchronized List<Melting> of(Level level) {
            Object manager = KitchenRecipes.source(level);
            // Identity comparison. If the source is null while the reference is also empty, the
            // empty initial list is returned without reading.
            if (readFrom.get() != manager) {
                // List.copyOf gives an unmodifiable list, so callers sharing the cached list
                // cannot change it.
                read = List.copyOf(readAll(level));
                readFrom = new WeakReference<>(manager);
            }
            return read;
        }

        private static List<Melting> readAll(Level level) {
            List<Melting> out = new ArrayList<>();
            for (RecipeHolder<?> holder : KitchenRecipes.recipes(level)) {
                Recipe<?> recipe = holder.value();
                // Recipes whose type key is not MELTING are skipped before any reflection.
                if (!MELTING.equals(BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()))) continue;
                try {
                    // Class.getField finds only public fields, including inherited ones. A missing
                    // field throws NoSuchFieldException, which is caught below.
                    Ingredient input = (Ingredient) recipe.getClass().getField("input").get(recipe);
                    int ticks = recipe.getClass().getField("cooktime").getInt(recipe);
                    Object result = recipe.getClass().getField("result").get(recipe);
                    Fluid fluid = (Fluid) result.getClass().getMethod("getFluid").invoke(result);
                    // The cast assumes getAmount returns an int or an Integer. Any other type
                    // throws ClassCastException, which the catch covers.
                    int amount = (Integer) result.getClass().getMethod("getAmount").invoke(result);
                    // Recipes with no input, an empty fluid or a non-positive amount never enter
                    // the list.
                    if (input == null || input.isEmpty() || fluid == null || fluid == Fluids.EMPTY || amount <= 0)
                        continue;
                    out.add(new Melting(holder.id(), input, fluid, amount, ticks));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // a recipe of an unexpected shape is skipped
                }
            }
            return out;
        }
    }
}

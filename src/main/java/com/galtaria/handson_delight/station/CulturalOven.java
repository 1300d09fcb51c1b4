/*
 * Wraps an oven block entity that is known only by its class name so the oven station can drive it
 * through the KitchenOven interface, without ever linking against that class. `of` checks the
 * entity's class name, and `resolve` looks up the progress fields and the handler method once per
 * loaded class, storing them in static fields that every wrapper shares. Slot reads and writes go
 * through the entity's item handler via Platform; progress reads and writes go through the
 * reflected fields. Any reflective failure reaches `fail`, which sets one static flag, and from
 * then on `of` returns null for every entity. Baking recipes are picked from the level's recipes
 * by type id and cached against the recipe manager object.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.RecipeParts;
import com.galtaria.handson_delight.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Cultural Delights' oven as seen by the oven station: nine place slots 0-8 and the
 * output as slot 9. The oven block entity is found by its class name and read through
 * reflection, so this never links against the class.
 */
public final class CulturalOven implements KitchenOven {
    public static final String MOD_ID = "culturaldelights";
    private static final String ENTITY = "com.baisylia.culturaldelights.block.entity.custom.OvenBlockEntity";
    /** Their recipe types' ids, known without loading Cultural Delights. */
    public static final ResourceLocation BAKING = ResourceLocation.fromNamespaceAndPath(MOD_ID, "baking");
    public static final ResourceLocation BAKING_SHAPED = ResourceLocation.fromNamespaceAndPath(MOD_ID, "baking_shaped");

    public static final int PLACES = 9;
    public static final int OUTPUT_SLOT = 9;
    public static final int PER_PLACE = 64;

    /**
     * The class that `resolve` last succeeded on, compared by identity so the lookups run only
     * once per loaded class; the three fields below belong to it and are shared by every wrapper.
     */
    private static Class<?> entityClass;
    private static Field progressField;
    private static Field totalField;
    private static Method handlerMethod;
    /**
     * Set once by `fail` and never cleared, so a single failure turns this adapter off for every
     * oven until restart.
     */
    private static boolean broken;

    private final BlockEntity entity;
    private final Object handler;
    /** The progress held while the door is open, or -1 when it is not held. */
    private int heldAt = -1;

    private CulturalOven(BlockEntity entity, Object handler) {
        this.entity = entity;
        this.handler = handler;
    }

    /** The oven behind a block entity, or null for any other. */
    public static CulturalOven of(BlockEntity entity) {
        // The class name is compared as a string so the oven's class never has to be loaded here;
        // a null entity, an earlier failure or any other class all give null.
        if (entity == null || broken || !entity.getClass().getName().equals(ENTITY)) return null;
        if (!resolve(entity.getClass())) return null;
        try {
            // The handler is fetched once per wrapper, and every slot read and write afterwards
            // goes through it.
            return new CulturalOven(entity, handlerMethod.invoke(entity));
        } catch (ReflectiveOperationException e) {
            fail(e);
            return null;
        }
    }

    /**
     * Synchronized because the static fields are written together; they are assigned only after
     * every lookup and setAccessible call has passed, so a throw part-way leaves the earlier state
     * intact and returns false.
     */
    private static synchronized boolean resolve(Class<?> type) {
        if (type == entityClass) return true;
        try {
            Field progress = type.getDeclaredField("progress");
            Field total = type.getDeclaredField("maxProgress");
            Method handler = type.getMethod("getItemHandler");
            progress.setAccessible(true);
            total.setAccessible(true);
            progressField = progress;
            totalField = total;
            handlerMethod = handler;
            entityClass = type;
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /**
     * Only the first failure is logged; later ones return at once because the flag is already set.
     */
    private static void fail(Exception e) {
        if (broken) return;
        broken = true;
        HandsOnDelight.LOGGER.warn("Cultural Delights' oven is not what the oven station knows; it keeps its own menu", e);
    }

    @Override
    public BlockEntity blockEntity() {
        return entity;
    }

    public ItemStack item(int slot) {
        return Platform.INSTANCE.handlerItem(handler, slot);
    }

    /**
     * setChanged marks the block entity dirty, so the new slot contents are saved with the chunk.
     */
    public void setItem(int slot, ItemStack stack) {
        Platform.INSTANCE.setHandlerItem(handler, slot, stack);
        entity.setChanged();
    }

    // Nine places, the output slot after them.

    @Override
    public int places() {
        return PLACES;
    }

    @Override
    public ItemStack place(int index) {
        return item(index);
    }

    @Override
    public void setPlace(int index, ItemStack stack) {
        setItem(index, stack);
    }

    @Override
    public int outputs() {
        return 1;
    }

    @Override
    public ItemStack output(int index) {
        // There is only one output slot, so the index is ignored and slot 9 is always read.
        return item(OUTPUT_SLOT);
    }

    @Override
    public void setOutput(int index, ItemStack stack) {
        setItem(OUTPUT_SLOT, stack);
    }

    // The oven bakes the whole grid as one recipe, not each place on its own.
    @Override
    public boolean bakesEachPlace() {
        return false;
    }

    @Override
    public int perPlace() {
        return PER_PLACE;
    }

    @Override
    public boolean takes(ItemStack stack) {
        // Every non-empty stack is taken; this adapter filters no item by kind.
        return !stack.isEmpty();
    }

    // The progress clock lives in the block entity's own fields, read and written by reflection.

    /** The progress so far, in ticks. */
    public int ticks() {
        return read(progressField);
    }

    /**
     * On failure the write is dropped and the adapter is flagged broken, so the progress simply
     * keeps the value it had.
     */
    public void setTicks(int ticks) {
        try {
            progressField.setInt(entity, ticks);
        } catch (IllegalAccessException e) {
            fail(e);
        }
    }

    /** The ticks the current bake takes. */
    public int total() {
        return read(totalField);
    }

    /**
     * A failed read gives 0, which `progress` and `ticksLeft` treat as not baking.
     */
    private int read(Field field) {
        try {
            return field.getInt(entity);
        } catch (IllegalAccessException e) {
            fail(e);
            return 0;
        }
    }

    @Override
    public float progress(int place) {
        // One clock serves the whole grid, so every non-empty place reports the same fraction;
        // ticks 150 of total 200 gives 0.75, and 250 of 200 is clamped to 1.
        int ticks = ticks();
        int total = total();
        return !place(place).isEmpty() && ticks > 0 && total > 0 ? Math.min(1f, (float) ticks / total) : 0f;
    }

    @Override
    public int ticksLeft(int place) {
        int ticks = ticks();
        int total = total();
        // An empty place, a clock at zero or an unknown total gives 0; otherwise ticks 150 of
        // total 200 leaves 50, and an overrun never goes below 0.
        return !place(place).isEmpty() && ticks > 0 && total > 0 ? Math.max(0, total - ticks) : 0;
    }

    // Heat is the block's LIT property.

    @Override
    public boolean isHot() {
        return isHeated(entity.getBlockState());
    }

    /** The flame that baking needs. */
    public static boolean isHeated(BlockState state) {
        return state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT);
    }

    @Override
    public boolean waitsForHeat() {
        // True only for an oven that is cold, sits in a level and already holds a grid that some
        // recipe matches, i.e. one that would bake once lit; an entity with no level gives false.
        Level level = entity.getLevel();
        if (isHot() || level == null) return false;
        // The grid is read in place order 0-8, the order the recipes' ingredient lists are matched
        // against.
        ItemStack[] grid = new ItemStack[PLACES];
        for (int place = 0; place < PLACES; place++) grid[place] = place(place);
        return KitchenOven.matching(recipes(level), grid).isPresent();
    }

    // While the door is open the progress is held where it stood.

    @Override
    public void whileDoor(StationContext station, boolean open) {
        if (!open) {
            // Closing clears the hold, so the next opening captures the progress afresh.
            heldAt = -1;
        } else {
            int ticks = ticks();
            // The held value is the lowest progress seen while the door is open: opened at 40, it
            // stays 40, and if the oven drops to 0 (a new bake), the hold follows down to 0.
            if (heldAt < 0 || ticks < heldAt) heldAt = ticks;
            // Any tick the oven gained since the hold is written back, so it goes from 41 to 40
            // again on every call while the door stays open.
            if (ticks != heldAt) setTicks(heldAt);
        }
    }

    // Recipes are found by their type ids and cached per recipe manager, shaped ones first.

    private static Object listedFor;
    private static List<Baking> listed = List.of();

    @Override
    public List<Baking> recipes(Level level) {
        return recipesOf(level);
    }

    /**
     * Static and synchronized because `listedFor` and `listed` are shared by all ovens; the list
     * is rebuilt only when KitchenRecipes.source returns a different object, compared by identity.
     */
    public static synchronized List<Baking> recipesOf(Level level) {
        Object manager = KitchenRecipes.source(level);
        if (manager == listedFor) return listed;
        List<Baking> shaped = new ArrayList<>();
        List<Baking> loose = new ArrayList<>();
        for (RecipeHolder<?> holder : KitchenRecipes.recipes(level)) {
            Recipe<?> recipe = holder.value();
            // The recipe type's registry id is what tells baking recipes apart, so recipes of
            // every other type are skipped.
            ResourceLocation type = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
            boolean isShaped = BAKING_SHAPED.equals(type);
            if (!isShaped && !BAKING.equals(type)) continue;
            ItemStack result = RecipeParts.result(recipe);
            // Recipes whose result reads empty are left out entirely.
            if (result.isEmpty()) continue;
            // The cook time is read reflectively and defaults to 200 ticks when the method is
            // missing or fails.
            int ticks = call(recipe, "getCookTime", 200);
            if (isShaped) {
                // Shaped bakings keep the full grid with blanks plus their width and height; loose
                // ones carry width and height 0 and just their ingredient list.
                shaped.add(new Baking(holder.id(), gridOf(recipe),
                        call(recipe, "getWidth", 0), call(recipe, "getHeight", 0), result.copy(), ticks, "food"));
            } else {
                loose.add(new Baking(holder.id(), List.copyOf(RecipeParts.ingredients(recipe)),
                        0, 0, result.copy(), ticks, "food"));
            }
        }
        // Shaped recipes whose grid does not fit their width and height are dropped.
        shaped.removeIf(baking -> baking.width() <= 0 || baking.height() <= 0
                || baking.width() * baking.height() != baking.ingredients().size());
        shaped.addAll(loose);
        listedFor = manager;
        // The immutable list is both cached and returned, so callers share the same instance until
        // the manager changes.
        listed = List.copyOf(shaped);
        return listed;
    }

    /** The pattern's grid (blanks included), through getIngredients when we can reflect it. */
    private static List<Ingredient> gridOf(Recipe<?> recipe) {
        try {
            // Entries may be Optional wrappers, where empty marks a blank cell, or bare
            // Ingredients; anything else, blanks included, becomes RecipeParts.NOTHING, so the
            // grid keeps its size and every cell its position.
            if (recipe.getClass().getMethod("getIngredients").invoke(recipe) instanceof List<?> places) {
                List<Ingredient> grid = new ArrayList<>(places.size());
                for (Object place : places) {
                    Object inside = place instanceof Optional<?> optional ? optional.orElse(null) : place;
                    grid.add(inside instanceof Ingredient ingredient ? ingredient : RecipeParts.NOTHING);
                }
                return List.copyOf(grid);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Falls back to the plain ingredient list below.
        }
        // The plain ingredient list is used when getIngredients is missing, fails or returns no
        // list.
        return List.copyOf(RecipeParts.ingredients(recipe));
    }

    private static int call(Recipe<?> recipe, String method, int otherwise) {
        try {
            // A missing method, a failing call, a non-Integer return (ClassCastException) or a
            // null one (unboxing NullPointerException) all end in the fallback value.
            return (Integer) recipe.getClass().getMethod(method).invoke(recipe);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return otherwise;
        }
    }
}

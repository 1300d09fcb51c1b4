/*
 * Wraps one vat block entity of another mod, recognised by its exact class name, so the station
 * can read and set its slots and progress counters. It also reads that mod's aging recipes from
 * the level's recipe manager. The progress fields are looked up once and shared statically by
 * every wrapper. Any reflective failure sets a shared flag, after which of() returns null for
 * every vat. Recipe lookups match the loose slot contents against the ingredients in any order.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.HandsOnDelight;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A Cultural Delights vat read by reflection. Works the block entity's own inventory.
 */
public final class KitchenVat {

    private KitchenVat(BlockEntity entity) {
        this.entity = entity;
        this.container = (Container) entity;
    }

    public static KitchenVat of(BlockEntity entity) {
        // Returns null instead of throwing in these cases: a null entity, an earlier failure, a
        // block entity that is not a Container or is not exactly the expected class, or fields
        // that can't be found. Subclasses are refused because the name must equal ENTITY.
        if (entity == null || broken || !(entity instanceof Container)
                || !entity.getClass().getName().equals(ENTITY) || !resolve(entity.getClass())) {
            return null;
        }
        return new KitchenVat(entity);
    }

    /** Looks up the progress fields once per vat class. */
    private static synchronized boolean resolve(Class<?> type) {
        // Only one class is cached, and a repeat call for it skips the lookup; synchronized so the
        // two fields and entityClass are set together as one step.
        if (type == entityClass) {
            return true;
        }
        try {
            Field progress = type.getDeclaredField("progress");
            Field total = type.getDeclaredField("maxProgress");
            progress.setAccessible(true);
            total.setAccessible(true);
            progressField = progress;
            totalField = total;
            // entityClass is set last, so a failure on either field leaves the cache unmarked.
            entityClass = type;
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A missing field marks the whole wrapper broken, and of() then refuses every vat from
            // here on.
            fail(e);
            return false;
        }
    }

    private static void fail(Exception e) {
        // The flag makes the warning log only once, and later failures stay silent.
        if (!broken) {
            broken = true;
            HandsOnDelight.LOGGER.warn(
                    "Cultural Delights' vat is not what the vat station knows; it keeps its own menu", e);
        }
    }

    public BlockEntity blockEntity() {
        return entity;
    }

    public ItemStack getItem(int slot) {
        return container.getItem(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        container.setItem(slot, stack);
        // Marks the block entity changed so the new slot content is saved.
        entity.setChanged();
    }

    public int progress() {
        return read(progressField);
    }

    public void setProgress(int ticks) {
        try {
            // Writes the vat's own counter; on an access failure the write is dropped and the
            // shared broken flag is set.
            progressField.setInt(entity, ticks);
        } catch (IllegalAccessException e) {
            fail(e);
        }
    }

    public int total() {
        return read(totalField);
    }

    /**
     * Both progress() and total() go through here; an access failure yields 0 and sets broken, so
     * a caller sees no progress rather than an exception.
     */
    private int read(Field field) {
        try {
            return field.getInt(entity);
        } catch (IllegalAccessException e) {
            fail(e);
            return 0;
        }
    }

    /** Whether the vat faces up. */
    public static boolean isUpright(BlockState state) {
        // States without FACING count as not upright.
        return state.hasProperty(BlockStateProperties.FACING)
                && state.getValue(BlockStateProperties.FACING) == Direction.UP;
    }

    /** The temperature in the state's "temperature" property, normal when it has none. */
    public static Temperature temperature(BlockState state) {
        // The property is matched by name alone, since its type belongs to the other mod. A
        // StringRepresentable value gives its serialized name and any other value its toString. A
        // name other than cold, normal or hot maps to NORMAL.
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals(TEMPERATURE_PROPERTY)) {
                Object value = state.getValue(property);
                return Temperature.of(value instanceof StringRepresentable named
                        ? named.getSerializedName() : value.toString());
            }
        }
        return Temperature.NORMAL;
    }

    public enum Temperature {
        COLD("cold"), NORMAL("normal"), HOT("hot");

        Temperature(String name) {
            this.name = name;
        }

        private final String name;

        public String serializedName() {
            return name;
        }

        static Temperature of(String name) {
            // Unknown names fall back to NORMAL, e.g. of("warm") gives NORMAL.
            return Arrays.stream(values()).filter(value -> value.name.equals(name)).findFirst()
                    .orElse(NORMAL);
        }
    }

    /** One of the mod's aging recipes, read by reflection. */
    public record Aging(ResourceLocation id, List<Ingredient> ingredients, Ingredient container,
            Temperature temperature, ItemStack result, int ticks) {

        public boolean hasContainer() {
            return !container.isEmpty();
        }

        /** The ingredients, and the container when one is wanted. */
        public List<Ingredient> needed() {
            // Copied, so adding the container never alters the record's own list.
            List<Ingredient> all = new ArrayList<>(ingredients);
            if (hasContainer()) {
                all.add(container);
            }
            return all;
        }
    }

    /** Portions kept on a vat block entity. */
    public interface Servings {
        ItemStack handson$servings();

        void handson$setServings(ItemStack stack);
    }

    public ItemStack servings() {
        // Block entities without the Servings interface report no portions, and setServings does
        // nothing for them.
        return entity instanceof Servings servings ? servings.handson$servings() : ItemStack.EMPTY;
    }

    public void setServings(ItemStack stack) {
        if (entity instanceof Servings servings) {
            servings.handson$setServings(stack);
        }
    }

    /**
     * The recipe list is cached against the manager object it came from; the weak reference keeps
     * an old manager from being held alive by this cache.
     */
    private static WeakReference<Object> readFrom = new WeakReference<>(null);
    private static List<Aging> read = List.of();

    public static synchronized List<Aging> recipes(Level level) {
        Object manager = level.getRecipeManager();
        // Compared by identity: a different manager object triggers a full re-read, while the same
        // one returns the cached immutable list.
        if (readFrom.get() != manager) {
            read = List.copyOf(readRecipes(level));
            readFrom = new WeakReference<>(manager);
        }
        return read;
    }

    private static List<Aging> readRecipes(Level level) {
        List<Aging> recipes = new ArrayList<>();
        for (RecipeHolder<?> holder : level.getRecipeManager().getRecipes()) {
            Recipe<?> recipe = holder.value();
            // Only recipes registered under the aging recipe type pass.
            if (!AGING.equals(BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()))) {
                continue;
            }
            ItemStack result = recipe.getResultItem(level.registryAccess());
            List<Ingredient> ingredients = List.copyOf(recipe.getIngredients());
            // Recipes that have an empty result, no ingredients, an empty ingredient, or more
            // ingredients than the six slots hold are left out.
            if (result.isEmpty() || ingredients.isEmpty() || ingredients.size() > INGREDIENTS
                    || ingredients.stream().anyMatch(Ingredient::isEmpty)) {
                continue;
            }
            // Each extra property is read through a public no-argument method. When a method is
            // absent or returns another type, the defaults apply: no container, NORMAL temperature
            // and 200 ticks.
            Ingredient container = call(recipe, "getContainer", Ingredient.class, Ingredient.EMPTY);
            Object temperature = call(recipe, "getTemperature", Object.class, null);
            Temperature wanted = temperature instanceof StringRepresentable named
                    ? Temperature.of(named.getSerializedName()) : Temperature.NORMAL;
            int ticks = call(recipe, "getCookTime", Integer.class, 200);
            // The result is copied so that changes to the stored stack never reach the recipe's
            // own result.
            recipes.add(new Aging(holder.id(), ingredients, container, wanted, result.copy(), ticks));
        }
        return recipes;
    }

    private static <T> T call(Recipe<?> recipe, String method, Class<T> type, T otherwise) {
        try {
            Object value = recipe.getClass().getMethod(method).invoke(recipe);
            // Any exception from lookup or invocation, and a value of the wrong type, gives the
            // fallback.
            return type.isInstance(value) ? type.cast(value) : otherwise;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return otherwise;
        }
    }

    /** The first recipe whose ingredients fill these places and whose container fits. */
    public static Optional<Aging> matching(List<Aging> recipes, ItemStack[] places,
            ItemStack container) {
        // Recipes are tried in list order, so when two match, the earlier one wins.
        for (Aging recipe : recipes) {
            // A recipe without a container needs the container slot empty, and one with a
            // container needs the slot to satisfy it.
            boolean containerFits = recipe.hasContainer()
                    ? recipe.container().test(container) : container.isEmpty();
            if (containerFits && matchesLoose(recipe.ingredients(), places)) {
                return Optional.of(recipe);
            }
        }
        return Optional.empty();
    }

    /** The first recipe matching the places alone, whatever the container. */
    public static Optional<Aging> matchingPlaces(List<Aging> recipes, ItemStack[] places) {
        return recipes.stream().filter(recipe -> matchesLoose(recipe.ingredients(), places))
                .findFirst();
    }

    /** The first recipe with a container that makes this result. */
    public static Optional<Aging> bottling(List<Aging> recipes, ItemStack result) {
        if (result.isEmpty()) {
            return Optional.empty();
        }
        // Only recipes with a container count, matched by item alone, so the result's components
        // and count are ignored.
        return recipes.stream().filter(recipe -> recipe.hasContainer()
                && ItemStack.isSameItem(recipe.result(), result)).findFirst();
    }

    /** Whether the result's recipe takes a glass bottle as its container. */
    public static boolean isDrink(List<Aging> recipes, ItemStack result) {
        // Tested against a fresh glass bottle; with no bottling recipe the answer is false.
        return bottling(recipes, result)
                .map(recipe -> recipe.container().test(new ItemStack(Items.GLASS_BOTTLE)))
                .orElse(false);
    }

    /** 45 at one portion, 3 more for each further one, at most 60. */
    public static int servingsLevel(ItemStack servings) {
        // Example: 1 portion gives 45, 3 give 45 + 3 * 2 = 51, 6 give 60, and 10 would give 72 but
        // are capped at 60.
        return servings.isEmpty() ? 0 : Math.min(SERVINGS_MOST, SERVINGS_FIRST
                + SERVINGS_MORE * (servings.getCount() - 1));
    }

    /** Whether the stack is some recipe's container and no recipe's ingredient. */
    public static boolean isContainer(List<Aging> recipes, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        boolean container = false;
        for (Aging recipe : recipes) {
            // Any recipe using the stack as an ingredient decides false at once, even if an
            // earlier recipe had already marked it as a container.
            if (recipe.ingredients().stream().anyMatch(ingredient -> ingredient.test(stack))) {
                return false;
            }
            container |= recipe.hasContainer() && recipe.container().test(stack);
        }
        return container;
    }

    /** The ingredients fill these places, each demanded once and each place held by one. */
    static boolean matchesLoose(List<Ingredient> wanted, ItemStack[] places) {
        // Empty places are dropped, and the rest must equal the ingredient count, so an extra item
        // in any slot fails the match.
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack stack : places) {
            if (!stack.isEmpty()) {
                items.add(stack);
            }
        }
        if (items.size() != wanted.size()) {
            return false;
        }
        // A bipartite matching, so the order of the places counts for nothing.
        int[] holder = new int[items.size()];
        // holder[i] is the index of the ingredient that item i serves, or -1 while the item is
        // free.
        Arrays.fill(holder, -1);
        for (int ingredient = 0; ingredient < wanted.size(); ingredient++) {
            // Each ingredient gets a fresh seen array, so one search visits every item at most
            // once.
            if (!assign(ingredient, wanted, items, holder, new boolean[items.size()])) {
                return false;
            }
        }
        return true;
    }

    private static boolean assign(int ingredient, List<Ingredient> wanted, List<ItemStack> items,
            int[] holder, boolean[] seen) {
        for (int item = 0; item < items.size(); item++) {
            // Example: ingredients [milk or water, water] with items [water, milk]. Ingredient 0
            // takes water. Ingredient 1 finds water taken, moves ingredient 0 to milk, and keeps
            // water.
            if (!seen[item] && wanted.get(ingredient).test(items.get(item))) {
                seen[item] = true;
                // A taken item is freed only if its current ingredient can move to another item,
                // found by the same search recursively.
                if (holder[item] < 0 || assign(holder[item], wanted, items, holder, seen)) {
                    holder[item] = ingredient;
                    return true;
                }
            }
        }
        return false;
    }

    public static final String MOD_ID = "culturaldelights";
    /**
     * Ingredient slots are 0 to 5, and recipes with more ingredients are skipped when read.
     */
    public static final int INGREDIENTS = 6;
    /** The container slot follows the ingredient slots. */
    public static final int CONTAINER_SLOT = 6;
    /**
     * Slot 7, right after the container slot.
     */
    public static final int OUTPUT_SLOT = CONTAINER_SLOT + 1;
    public static final ResourceLocation AGING = ResourceLocation.fromNamespaceAndPath(MOD_ID, "aging");

    /**
     * Compared with the runtime class name, so this code needs no link to that class.
     */
    private static final String ENTITY = "com.baisylia.culturaldelights.block.entity.custom.VatBlockEntity";
    private static final String TEMPERATURE_PROPERTY = "temperature";

    /** The levels servingsLevel reads. */
    private static final int SERVINGS_FIRST = 45;
    private static final int SERVINGS_MORE = 3;
    private static final int SERVINGS_MOST = 60;

    /**
     * Shared by all wrappers and set only by resolve; broken is never reset once set.
     */
    private static Class<?> entityClass;
    private static Field progressField;
    private static Field totalField;
    private static boolean broken;

    private final BlockEntity entity;
    private final Container container;
}

/*
 * Wraps a skewering basin block entity, known by its exact class name, and reads its two-place
 * item container and its skewering recipes by reflection. of looks up the entity's public items
 * field and notifyTile method once per class. Every write through setItem, put or skewer then
 * calls notifyTile through changed. Recipes are read from the level's recipe manager and kept per
 * manager until its recipe map changes. match lays a recipe over the two places in either order,
 * and skewer then spends the tool and the counts the recipe takes. Any reflective failure sets a
 * shared broken flag, after which of returns null for every basin.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.mixin.RecipeManagerAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A Barbeque's Delight skewering basin, seen with the same eyes as the board station.
 *
 * <p>The basin is a two-place {@link Container} with skewering recipes of its own. The basin
 * and its recipes are read by reflection; when they are not what this class expects, it says
 * so once and leaves the basin to its own use.
 */
public final class KitchenBasin {
    /** The class name of the basin block entity. */
    private static final String ENTITY = "com.mao.barbequesdelight.content.block.BasinBlockEntity";

    /** A basin has two places. */
    public static final int PLACES = 2;

    /** The skewering recipes. */
    public static final ResourceLocation SKEWERING = ResourceLocation.fromNamespaceAndPath("barbequesdelight", "skewering");

    /**
     * Read recipes, keyed by recipe manager. The weak keys let an entry go once its manager is
     * reachable nowhere else. All access synchronizes on the map itself.
     */
    private static final Map<RecipeManager, Read> READ = new WeakHashMap<>();

    /**
     * Reflected members for the last basin class resolved, shared by every wrapper. entityClass is
     * written last in resolve, so it names a class only once both lookups have succeeded.
     */
    private static Class<?> entityClass;
    private static Field itemsField;
    private static Method notifyMethod;
    /**
     * Set on the first reflective failure and never cleared in this class; once set, of gives null
     * for every entity.
     */
    private static boolean broken;

    private final BlockEntity entity;
    /**
     * The container object held in the entity's items field when the wrapper was made; the wrapper
     * keeps that object even if the field is later given another.
     */
    private final Container items;

    private KitchenBasin(BlockEntity entity, Container items) {
        this.entity = entity;
        this.items = items;
    }

    /** The basin at {@code entity}, or {@code null} if there is none we can read. */
    public static KitchenBasin of(BlockEntity entity) {
        // Checks run cheapest first: null, the broken flag, the exact class name, then the
        // one-time member lookup. An entity of another class never reaches reflection.
        if (entity == null || broken || !isBasin(entity) || !resolve(entity.getClass())) return null;
        try {
            // The field must hold a Container with at least two slots. Anything else gives null
            // without marking the basin broken, while a thrown failure does mark it.
            return itemsField.get(entity) instanceof Container items && items.getContainerSize() >= PLACES
                    ? new KitchenBasin(entity, items) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return null;
        }
    }

    /** Is {@code entity} a basin we know, whether or not we can read it just yet? */
    public static boolean isBasin(BlockEntity entity) {
        // Compares the exact class name, so a subclass of the basin entity is not taken for a
        // basin.
        return entity != null && entity.getClass().getName().equals(ENTITY);
    }

    private static synchronized boolean resolve(Class<?> type) {
        if (type == entityClass) return true;
        try {
            // Both members must be public, since getField and getMethod see only public ones; the
            // statics change only after both lookups succeed.
            Field items = type.getField("items");
            Method notify = type.getMethod("notifyTile");
            itemsField = items;
            notifyMethod = notify;
            entityClass = type;
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    private static void fail(Exception e) {
        // Logs only on the first failure, so a broken basin warns once rather than on every use.
        if (!broken) {
            broken = true;
            HandsOnDelight.LOGGER.warn("Barbeque's Delight's basin is not what the basin station knows; it keeps its own use", e);
        }
    }

    /** The basin entity itself. */
    public BlockEntity blockEntity() {
        return entity;
    }

    // -------- Places ------------------------------------------------------------------

    /** What rests at {@code place}, {@link ItemStack#EMPTY empty} when nothing. */
    public ItemStack getItem(int place) {
        // Places other than 0 and 1 read as empty rather than throwing, even if the container has
        // more slots.
        return place >= 0 && place < PLACES ? items.getItem(place) : ItemStack.EMPTY;
    }

    /** Sets what rests at {@code place} and tells the basin of it; other places are ignored. */
    public void setItem(int place, ItemStack stack) {
        if (place < 0 || place >= PLACES) return;
        // An empty stack is stored as the shared EMPTY instance, and the basin is told after the
        // write.
        items.setItem(place, stack.isEmpty() ? ItemStack.EMPTY : stack);
        changed();
    }

    /** Tells the basin it was altered. */
    public void changed() {
        try {
            notifyMethod.invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Lays up to {@code most} of {@code stack} at {@code place}, which may stack onto whatever
     * is there already — so long as it is the same thing, and there is room.
     *
     * @return what was laid
     */
    public int put(int place, ItemStack stack, int most) {
        ItemStack there = getItem(place);
        // Refuses an empty stack, or a place holding a different item or different components; an
        // empty place accepts anything.
        if (stack.isEmpty() || !(there.isEmpty() || ItemStack.isSameItemSameComponents(there, stack))) return 0;
        // Capped by most, by what the stack has and by the room under the maximum. For example, 60
        // already there, a maximum of 64, a stack of 10 and most of 8 give min(8, 10, 4) = 4.
        int count = Math.min(Math.min(most, stack.getCount()), stack.getMaxStackSize() - there.getCount());
        if (count <= 0) return 0;
        // Writes a fresh stack with the old count plus count, then takes count from the caller's
        // stack in place. In the example, 64 lie at the place and the caller's stack drops to 6.
        setItem(place, stack.copyWithCount(there.getCount() + count));
        stack.shrink(count);
        return count;
    }

    // -------- Recipes ------------------------------------------------------------------

    /**
     * One skewering recipe, its fields read by name.
     *
     * @param id the recipe
     * @param tool what must be held
     * @param food what is skewered
     * @param foodCount the count of {@link #food}, at least one
     * @param side the optional companion ingredient
     * @param sideCount the count of {@link #side}
     * @param result what skewering gives
     */
    public record Skewering(ResourceLocation id, Ingredient tool, Ingredient food, int foodCount, Ingredient side, int sideCount, ItemStack result) {
        /** {@code true} when the recipe is whole without its side ingredient. */
        public boolean plain() {
            // A missing side, an empty side and a side count of zero or less all mean no side, so
            // takes then checks the food alone.
            return sideCount <= 0 || side == null || side.isEmpty();
        }

        /** {@code true} when these two stacks satisfy this recipe. */
        public boolean takes(ItemStack food, ItemStack side) {
            // The food place must match and hold at least foodCount; the side place is tested only
            // when the recipe has a side.
            return this.food.test(food) && food.getCount() >= foodCount
                    && (plain() || this.side.test(side) && side.getCount() >= sideCount);
        }
    }

    /** The recipes read for one recipe map, so they are read again only when the map changes. */
    private record Read(Map<?, ?> from, List<Skewering> recipes) {}

    /**
     * The skewering recipes, read once per recipe manager and kept until its recipe map is
     * replaced.
     */
    public static List<Skewering> recipes(Level level) {
        RecipeManager manager = level.getRecipeManager();
        // The map is compared by identity below, so the recipes are read again whenever the
        // manager holds a different map object.
        Map<?, ?> from = ((RecipeManagerAccessor) manager).handson$byName();
        // The lock covers the lookup, the read and the store, so threads never race on the weak
        // map or store a half-built entry.
        synchronized (READ) {
            Read read = READ.get(manager);
            if (read == null || read.from() != from) {
                // Copied into an unmodifiable list, so callers cannot alter the kept recipes.
                read = new Read(from, List.copyOf(read(level)));
                READ.put(manager, read);
            }
            return read.recipes();
        }
    }

    private static List<Skewering> read(Level level) {
        List<Skewering> recipes = new ArrayList<>();
        Optional<RecipeType<?>> type = BuiltInRegistries.RECIPE_TYPE.getOptional(SKEWERING);
        // When the skewering type is not registered, the empty list is cached like any other
        // result.
        if (type.isEmpty()) return recipes;
        List<RecipeHolder<?>> holders = (List<RecipeHolder<?>>) (List) level.getRecipeManager().getAllRecipesFor(type.get());
        for (RecipeHolder<?> holder : holders) {
            Recipe<?> recipe = holder.value();
            // Values come from public fields by name. A missing field or a value of the wrong type
            // gives null for tool and food, an empty side, a food count of 1 and a side count of
            // 0.
            Ingredient tool = field(recipe, "tool") instanceof Ingredient t ? t : null;
            Ingredient food = field(recipe, "ingredient") instanceof Ingredient f ? f : null;
            Ingredient side = field(recipe, "side") instanceof Ingredient s ? s : Ingredient.EMPTY;
            int foodCount = field(recipe, "ingredientCount") instanceof Integer n ? n : 1;
            int sideCount = field(recipe, "sideCount") instanceof Integer n ? n : 0;
            ItemStack result = recipe.getResultItem(level.registryAccess());
            // A recipe without a tool, with a missing or empty food, or with an empty result is
            // skipped rather than failing the whole read.
            if (tool == null || food == null || food.isEmpty() || result.isEmpty()) continue;
            // A food count below one is raised to one, and the result is copied so the kept recipe
            // shares no stack with the recipe object.
            recipes.add(new Skewering(holder.id(), tool, food, Math.max(1, foodCount), side, sideCount, result.copy()));
        }
        return recipes;
    }

    /** A public field on a recipe, by name, null when it is not there or cannot be read. */
    private static Object field(Object recipe, String name) {
        try {
            // Any failure, a missing or non-public field included, gives null and does not mark
            // the basin broken.
            return recipe.getClass().getField(name).get(recipe);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A skewering recipe, laid out the way the basin holds it. */
    public record Match(Skewering recipe, int foodPlace) {
        /** The place the side ingredient takes: the one the food does not. */
        public int sidePlace() {
            // With two places the side lies in the other one: food at 0 puts the side at 1, and
            // food at 1 puts it at 0.
            return 1 - foodPlace;
        }
    }

    /**
     * The skewering recipe these two places and this held stack will pass.
     *
     * @param level the level whose recipes are asked
     * @param tool what is held against the basin
     * @return the recipe, laid out, if any will
     */
    public Optional<Match> match(Level level, ItemStack tool) {
        for (Skewering recipe : recipes(level)) {
            if (!recipe.tool().test(tool)) continue;
            // Tries the food at place 0 with the side at 1, then the reverse. With the side at 0
            // and the food at 1, the result is a Match with foodPlace 1. Recipes are tried in
            // cached order, and the first that passes wins.
            for (int place = 0; place < PLACES; place++) {
                if (recipe.takes(getItem(place), getItem(1 - place))) return Optional.of(new Match(recipe, place));
            }
        }
        return Optional.empty();
    }

    /** {@code true} when {@code stack} is the tool of some skewering recipe. */
    public static boolean isTool(Level level, ItemStack stack) {
        return !stack.isEmpty() && recipes(level).stream().anyMatch(recipe -> recipe.tool().test(stack));
    }

    /** {@code true} when {@code stack} may rest in a place — food, or the side of a recipe that has one. */
    public static boolean isFood(Level level, ItemStack stack) {
        // A side is considered only for recipes that have one, so an empty side never admits a
        // stack.
        return !stack.isEmpty() && recipes(level).stream()
                .anyMatch(recipe -> recipe.food().test(stack) || !recipe.plain() && recipe.side().test(stack));
    }

    /** Skewers by {@code match}, using up one of the held tool and what the recipe takes from the places. */
    public ItemStack skewer(Match match, ItemStack tool) {
        // Assumes match still holds for the current places; counts are subtracted without checking
        // again.
        Skewering recipe = match.recipe();
        tool.shrink(1);
        // Takes foodCount from the food place; 3 food with a count of 2 leaves 1. A count reaching
        // zero gives an empty stack, which setItem stores as EMPTY.
        setItem(match.foodPlace(), getItem(match.foodPlace()).copyWithCount(getItem(match.foodPlace()).getCount() - recipe.foodCount()));
        // Each setItem calls changed, so with a side the basin is told twice.
        if (!recipe.plain()) setItem(match.sidePlace(), getItem(match.sidePlace()).copyWithCount(getItem(match.sidePlace()).getCount() - recipe.sideCount()));
        // A copy, so changing the returned stack leaves the kept recipe untouched.
        return recipe.result().copy();
    }
}

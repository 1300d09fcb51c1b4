/*
 * Wraps a grill block entity, known by its exact class name, and drives its two places through
 * reflected public members. The entity's entries array holds one object per place, and that
 * object's time, duration, flipped, burnt and stack fields are read and written directly. Adding,
 * flipping, the heat check and the change notice go through the entity's own methods. Grilling
 * recipes are read from the recipe manager on every call, with no cache. Seasoning goes through
 * the seasoning item's own canSprinkle and sprinkle. Any reflective failure sets a shared broken
 * flag, after which of returns null for every grill.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.HandsOnDelight;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A Barbeque's Delight grill, seen with the same eyes as the board station.
 *
 * <p>The grill is a two-place surface with a heated flag, a flip for each place and grilling
 * recipes of its own. All of it is read by reflection; a grill that is not what this class
 * expects is left to its own use.
 */
public final class KitchenGrill {
    /** The mod, by name. */
    public static final String MOD_ID = "barbequesdelight";

    /** The class name of the grill block entity. */
    private static final String ENTITY = "com.mao.barbequesdelight.content.block.GrillBlockEntity";

    /** A grill has two places. */
    public static final int PLACES = 2;

    /** The grilling recipes. */
    public static final ResourceLocation GRILLING = ResourceLocation.fromNamespaceAndPath(MOD_ID, "grilling");

    /**
     * Reflected members for the last grill class resolved, shared by every wrapper. The fields
     * belong to the entry class and the methods to the entity class.
     */
    private static Class<?> entityClass;
    private static Field entriesField;
    private static Field timeField;
    private static Field durationField;
    private static Field flippedField;
    private static Field burntField;
    private static Field stackField;
    private static Method addMethod;
    private static Method canFlipMethod;
    private static Method flipMethod;
    private static Method heatedMethod;
    private static Method changedMethod;
    /**
     * Set on the first reflective failure and never cleared in this class; once set, of gives null
     * for every entity.
     */
    private static boolean broken;

    private final BlockEntity entity;
    /**
     * The entries array read when the wrapper was made. Reads and writes go to these entry
     * objects, so the wrapper does not follow an array the entity replaces.
     */
    private final Object[] entries;

    private KitchenGrill(BlockEntity entity, Object[] entries) {
        this.entity = entity;
        this.entries = entries;
    }

    /** The grill at {@code entity}, or {@code null} if there is none we can read. */
    public static KitchenGrill of(BlockEntity entity) {
        // Checks run cheapest first, so an entity of another class never reaches reflection.
        if (entity == null || broken || !entity.getClass().getName().equals(ENTITY) || !resolve(entity.getClass())) return null;
        try {
            Object[] entries = (Object[]) entriesField.get(entity);
            // An array of any length but two gives null without marking the grill broken; a failed
            // cast or read does mark it.
            return entries.length == PLACES ? new KitchenGrill(entity, entries) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return null;
        }
    }

    /** Is {@code entity} a grill we know, whether or not we can read it just yet? */
    public static boolean isGrill(BlockEntity entity) {
        return entity != null && entity.getClass().getName().equals(ENTITY);
    }

    private static synchronized boolean resolve(Class<?> type) {
        if (type == entityClass) return true;
        try {
            Field entries = type.getField("entries");
            // The entries are an array of the grill's entry class, whose fields hold each place's state.
            Class<?> entry = entries.getType().getComponentType();
            timeField = entry.getField("time");
            durationField = entry.getField("duration");
            flippedField = entry.getField("flipped");
            burntField = entry.getField("burnt");
            stackField = entry.getField("stack");
            // Methods are found by exact parameter types, so addItem must take an int and an
            // ItemStack.
            addMethod = type.getMethod("addItem", int.class, ItemStack.class);
            canFlipMethod = type.getMethod("canFlip", int.class);
            flipMethod = type.getMethod("flip", int.class);
            heatedMethod = type.getMethod("isHeated");
            changedMethod = type.getMethod("inventoryChanged");
            // The entries field and the class are stored last, so the class counts as resolved
            // only after every lookup above has succeeded.
            entriesField = entries;
            entityClass = type;
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    private static void fail(Exception e) {
        // Logs only on the first failure, so a broken grill warns once.
        if (!broken) {
            broken = true;
            HandsOnDelight.LOGGER.warn("Barbeque's Delight's grill is not what the grill station knows; it keeps its own use", e);
        }
    }

    /** The grill entity itself. */
    public BlockEntity blockEntity() {
        return entity;
    }

    // -------- Places ------------------------------------------------------------------

    /** What rests at {@code place}, {@link ItemStack#EMPTY} when nothing. */
    public ItemStack getItem(int place) {
        Object stack = get(stackField, place);
        // Anything but an ItemStack, including null from a failed or out-of-range read, reads as
        // empty.
        return stack instanceof ItemStack item ? item : ItemStack.EMPTY;
    }

    /** How long the place has been grilling, 0 when unknown. */
    public int time(int place) {
        // Null or a non-Integer value reads as 0, as in duration below.
        return get(timeField, place) instanceof Integer n ? n : 0;
    }

    /** How long the place is to grill for, 0 when unknown. */
    public int duration(int place) {
        return get(durationField, place) instanceof Integer n ? n : 0;
    }

    /** Whether the place is turned to its other side. */
    public boolean turned(int place) {
        // Null or a non-Boolean value reads as false, so an unreadable place counts as not turned;
        // burnt reads the same way.
        return Boolean.TRUE.equals(get(flippedField, place));
    }

    /** Whether the place is burnt. */
    public boolean burnt(int place) {
        return Boolean.TRUE.equals(get(burntField, place));
    }

    /** Whether the place may be {@linkplain #turn turned} now. */
    public boolean canTurn(int place) {
        // The grill's own canFlip decides; a failed call gives null, which reads as false.
        return Boolean.TRUE.equals(call(canFlipMethod, place));
    }

    /**
     * Turns the place to its other side through the grill's own flip.
     *
     * @return {@code true} once it has been turned
     */
    public boolean turn(int place) {
        return Boolean.TRUE.equals(call(flipMethod, place));
    }

    // -------- Laying and taking -------------------------------------------------------

    /**
     * Lays {@code stack} at an empty {@code place} through the grill's own add.
     *
     * @return {@code true} once the grill has taken it
     */
    public boolean lay(int place, ItemStack stack) {
        // Only an empty place at 0 or 1 is offered to the grill. Its addItem then decides, and
        // only a Boolean true counts as taken.
        if (place < 0 || place >= PLACES || !getItem(place).isEmpty()) return false;
        try {
            return Boolean.TRUE.equals(addMethod.invoke(entity, place, stack));
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /** Takes what rests at {@code place}, leaving the place and telling the grill of it. */
    public ItemStack take(int place) {
        ItemStack stack = getItem(place);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // The copy is made before the place is cleared, and the grill is told only after the
        // clear.
        ItemStack taken = stack.copy();
        set(stackField, place, ItemStack.EMPTY);
        changed();
        return taken;
    }

    /** Sets what rests at {@code place}, {@link ItemStack#EMPTY} to leave it bare. */
    public void setItem(int place, ItemStack stack) {
        set(stackField, place, stack);
        // Unlike lay, this writes the entry's stack field directly and never consults addItem or
        // checks whether the place is empty.
        changed();
    }

    /** {@code true} while the grill is heated. */
    public boolean heated() {
        try {
            // Null or any result other than true reads as not heated.
            return Boolean.TRUE.equals(heatedMethod.invoke(entity));
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /** Tells the grill it was altered. */
    public void changed() {
        try {
            changedMethod.invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
        }
    }

    private Object get(Field field, int place) {
        // Out-of-range places give null without touching the array, which has exactly two entries
        // because of requires it.
        if (place < 0 || place >= PLACES) return null;
        try {
            return field.get(entries[place]);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return null;
        }
    }

    private void set(Field field, int place, Object value) {
        // Out-of-range places are ignored; a failed write marks the grill broken.
        if (place < 0 || place >= PLACES) return;
        try {
            field.set(entries[place], value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
        }
    }

    /**
     * No range check here: the place goes straight to the grill's own method, and a failed call
     * gives null.
     */
    private Object call(Method method, int place) {
        try {
            return method.invoke(entity, place);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return null;
        }
    }

    // -------- Recipes -----------------------------------------------------------------

    /**
     * One grilling recipe, a single ingredient grilled for some ticks.
     *
     * @param id the recipe
     * @param ingredient what is laid upon the grill
     * @param result what comes off of it
     * @param ticks how long the grilling takes, 0 when unknown
     */
    public record Grilling(ResourceLocation id, Ingredient ingredient, ItemStack result, int ticks) {}

    /**
     * The grilling recipes, their fields read by name.
     */
    public static List<Grilling> recipes(Level level) {
        // Built afresh on every call, so recipe and grills read the whole recipe list each time.
        List<Grilling> recipes = new ArrayList<>();
        Optional<RecipeType<?>> type = BuiltInRegistries.RECIPE_TYPE.getOptional(GRILLING);
        // An unregistered grilling type gives an empty list.
        if (type.isEmpty()) return recipes;
        List<RecipeHolder<?>> holders = (List<RecipeHolder<?>>) (List) level.getRecipeManager().getAllRecipesFor(type.get());
        for (RecipeHolder<?> holder : holders) {
            Recipe<?> recipe = holder.value();
            Ingredient ingredient = field(recipe, "ingredient") instanceof Ingredient i ? i : null;
            ItemStack result = recipe.getResultItem(level.registryAccess());
            // A missing or empty ingredient, or an empty result, skips the recipe; a missing
            // barbecuingTime only leaves ticks at 0.
            if (ingredient == null || ingredient.isEmpty() || result.isEmpty()) continue;
            int ticks = field(recipe, "barbecuingTime") instanceof Integer n ? n : 0;
            // The result is copied so the returned recipe shares no stack with the recipe object.
            recipes.add(new Grilling(holder.id(), ingredient, result.copy(), ticks));
        }
        return recipes;
    }

    /** The grilling recipe for {@code stack}, if there is one. */
    public static Optional<Grilling> recipe(Level level, ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        // The first recipe, in the manager's order, whose ingredient accepts the stack wins; an
        // empty stack never matches.
        return recipes(level).stream().filter(recipe -> recipe.ingredient().test(stack)).findFirst();
    }

    /** {@code true} when some grilling recipe takes the stack. */
    public static boolean grills(Level level, ItemStack stack) {
        return recipe(level, stack).isPresent();
    }

    private static Object field(Object recipe, String name) {
        try {
            return recipe.getClass().getField(name).get(recipe);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Failures are swallowed without marking the grill broken, since they only drop one
            // recipe or default one value.
            return null;
        }
    }

    // -------- Seasonings --------------------------------------------------------------

    private static final String SEASONING = "com.mao.barbequesdelight.content.item.SeasoningItem";

    /**
     * {@code true} when {@code seasoning} is a seasoning item, by its class or a
     * {@linkplain Class#getSuperclass superclass}.
     */
    public static boolean isSeasoning(ItemStack seasoning) {
        return !seasoning.isEmpty() && isSeasoningClass(seasoning.getItem().getClass());
    }

    private static boolean isSeasoningClass(Class<?> type) {
        // Walks the class and each superclass by name, so an item subclassing the seasoning class
        // counts too. Interfaces are not looked at, and the walk ends after Object.
        for (Class<?> at = type; at != null; at = at.getSuperclass()) if (at.getName().equals(SEASONING)) return true;
        return false;
    }

    /** {@code true} when {@code seasoning} may be sprinkled on {@code skewer}. */
    public static boolean canSeason(ItemStack seasoning, ItemStack skewer) {
        if (!isSeasoning(seasoning) || skewer.isEmpty()) return false;
        try {
            // Looked up on the item's runtime class on each call and must be public. Any failure,
            // or a result other than true, means it cannot season.
            Method can = seasoning.getItem().getClass().getMethod("canSprinkle", ItemStack.class);
            return Boolean.TRUE.equals(can.invoke(seasoning.getItem(), skewer));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Sprinkles {@code seasoning} on the skewer at {@code place}, through the seasoning item's own
     * {@code sprinkle}.
     *
     * @return {@code true} once seasoned
     */
    public boolean season(int place, ItemStack seasoning, Player player) {
        // Works on a copy of the skewer, so the place changes only once sprinkle has returned
        // without throwing.
        ItemStack skewer = getItem(place).copy();
        if (!canSeason(seasoning, skewer)) return false;
        try {
            Method sprinkle = seasoning.getItem().getClass().getMethod("sprinkle", ItemStack.class,
                    Vec3.class, ItemStack.class, Player.class, InteractionHand.class);
            // The seasoning is sprinkled at a point half a block above the centre of the grill
            // block, as from the main hand.
            sprinkle.invoke(seasoning.getItem(), seasoning, Vec3.atCenterOf(entity.getBlockPos()).add(0, 0.5, 0),
                    skewer, player, InteractionHand.MAIN_HAND);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Logged with the seasoning stack, but not counted as a broken grill.
            HandsOnDelight.LOGGER.warn("Could not season a skewer with {}", seasoning, e);
            return false;
        }
        // The seasoned copy replaces the place through setItem, which also tells the grill.
        setItem(place, skewer);
        return true;
    }

    /** {@code true} when {@code stack} has been seasoned. */
    public static boolean isSeasoned(ItemStack stack) {
        return seasoning(stack).isPresent();
    }

    /**
     * The seasoning a stack carries, if it carries one, from its {@code barbequesdelight:seasoning}
     * component.
     */
    public static Optional<ItemStack> seasoning(ItemStack stack) {
        // The component type is looked up by id on each call. When it is not registered, or the
        // stack's value is not an ItemLike, the result is empty; otherwise it is a stack of one of
        // that item.
        return Optional.ofNullable(BuiltInRegistries.DATA_COMPONENT_TYPE
                        .get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "seasoning")))
                .map(type -> stack.get(type))
                .filter(value -> value instanceof ItemLike)
                .map(value -> new ItemStack((ItemLike) value));
    }

    /** {@code true} when the stack is a burnt skewer. */
    public static boolean isBurnt(ItemStack stack) {
        // Compares the item's registry id, so only that exact item counts as burnt.
        return BuiltInRegistries.ITEM.getKey(stack.getItem())
                .equals(ResourceLocation.fromNamespaceAndPath(MOD_ID, "burnt_skewer"));
    }
}

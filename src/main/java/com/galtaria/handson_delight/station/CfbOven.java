/*
 * Adapts Cooking for Blockheads' oven block entity to KitchenOven, reaching its container, fuel
 * test, per-slot cook times and burn time through reflection. The handles are resolved once per
 * entity class and kept in static fields shared by every oven. of() is the entry point: it rejects
 * other classes, resolves the handles and wraps the container. Any reflective failure sets a
 * shared broken flag, after which of() returns null for every oven. Baked results come from recipe
 * lookups over the oven's own type, then campfire, smoking and food-giving smelting, and the full
 * recipe list is cached per recipe source.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.RecipeParts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Cooking for Blockheads' oven, read and fed through reflection. Its container
 * lays out input 0..2, fuel 3, output 4..6, rack 7..15, tools 16..19.
 */
public final class CfbOven implements KitchenOven {
    public static final String MOD_ID = "cookingforblockheads";
    private static final String ENTITY = "net.blay09.mods.cookingforblockheads.block.entity.OvenBlockEntity";
    private static final String CONFIG = "net.blay09.mods.cookingforblockheads.CookingForBlockheadsConfig";
    private static final String SMELTED_EVENT = "net.blay09.mods.cookingforblockheads.api.event.OvenItemSmeltedEvent";

    /**
     * Index accessors add these offsets to the container slot. For example, rack place 2 is slot
     * RACK + 2 = 9, and tool 3 is slot TOOL + 3 = 19, the last one, so the container needs at
     * least 20 slots.
     */
    public static final int INPUT = 0, INPUTS = 3, FUEL = 3, OUTPUT = 4, OUTPUTS = 3, RACK = 7, PLACES = 9, TOOL = 16, TOOLS = 4;
    /** Base bake time in ticks, before the config multiplier. */
    public static final int BAKE_TICKS = 200;

    public static final ResourceLocation HEATING_UNIT = ResourceLocation.fromNamespaceAndPath(MOD_ID, "heating_unit");
    public static final TagKey<Item> UTENSILS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, "utensils"));
    private static final ResourceLocation OVEN_RECIPES = ResourceLocation.fromNamespaceAndPath(MOD_ID, "oven");

    /**
     * entityClass records which class the cached handles were resolved against, so resolve() can
     * skip the lookups for that class.
     */
    private static Class<?> entityClass;
    private static Method containerMethod;
    private static Method fuelMethod;
    private static Field cookTimesField;
    private static Field burnTimeField;
    /**
     * Once true, of() refuses every oven. Nothing here resets it.
     */
    private static boolean broken;
    /** Recipe list cache, keyed by the recipe source it was built from. */
    private static Object listedFor;
    /**
     * Starts empty, and listedFor starts null, so the first call to recipesOf() builds the list.
     */
    private static List<Baking> listed = List.of();

    private final BlockEntity entity;
    private final net.minecraft.world.Container container;

    private CfbOven(BlockEntity entity, net.minecraft.world.Container container) {
        this.entity = entity;
        this.container = container;
    }

    public static CfbOven of(BlockEntity entity) {
        // The cheap checks come first, so a broken adapter or a foreign entity never touches
        // reflection.
        if (entity == null || broken || !entity.getClass().getName().equals(ENTITY)) return null;
        if (!resolve(entity.getClass())) return null;
        try {
            net.minecraft.world.Container container = (net.minecraft.world.Container) containerMethod.invoke(entity);
            // Fewer than 20 slots would leave the tool slots 16..19 out of range, so such a
            // container is rejected.
            return container == null || container.getContainerSize() < 20 ? null : new CfbOven(entity, container);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return null;
        }
    }

    /** Checks the class name only, without resolving the reflection. */
    public static boolean isOven(BlockEntity entity) {
        return entity != null && entity.getClass().getName().equals(ENTITY);
    }

    /**
     * Synchronized so concurrent callers do not interleave the assignments. The handles are stored
     * only after all four lookups succeed, so a failure part way through leaves the earlier
     * handles as they were.
     */
    private static synchronized boolean resolve(Class<?> type) {
        if (type == entityClass) return true;
        try {
            Method container = type.getMethod("getInternalContainer");
            Method fuel = type.getMethod("isItemFuel", net.minecraft.world.level.Level.class, ItemStack.class);
            Field cookTimes = type.getField("slotCookTime");
            Field burnTime = type.getField("furnaceBurnTime");
            containerMethod = container;
            fuelMethod = fuel;
            cookTimesField = cookTimes;
            burnTimeField = burnTime;
            entityClass = type;
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /**
     * Only the first failure is logged, and it flips the shared flag for all ovens.
     */
    private static void fail(Exception e) {
        if (!broken) {
            broken = true;
            HandsOnDelight.LOGGER.warn("Cooking for Blockheads' oven is not what the oven station knows; it keeps its own menu", e);
        }
    }

    @Override public BlockEntity blockEntity() { return entity; }

    /** Sets a slot and marks the entity changed. */
    private void set(int slot, ItemStack stack) {
        container.setItem(slot, stack);
        entity.setChanged();
    }

    @Override public int places() { return PLACES; }

    @Override public ItemStack place(int index) { return container.getItem(RACK + index); }

    @Override public void setPlace(int index, ItemStack stack) { set(RACK + index, stack); }

    @Override public int outputs() { return OUTPUTS; }

    @Override public ItemStack output(int index) { return container.getItem(OUTPUT + index); }

    @Override public void setOutput(int index, ItemStack stack) { set(OUTPUT + index, stack); }

    public ItemStack input(int index) { return container.getItem(INPUT + index); }

    @Override public boolean burnsFuel() { return true; }

    @Override public ItemStack fuel() { return container.getItem(FUEL); }

    @Override public void setFuel(ItemStack stack) { set(FUEL, stack); }

    /** Asks the oven entity whether the stack is fuel. */
    @Override public boolean isFuel(ItemStack stack) {
        try {
            net.minecraft.world.level.Level level = entity.getLevel();
            // An empty stack or a missing level returns false without invoking the oven.
            return !stack.isEmpty() && level != null && (boolean) fuelMethod.invoke(entity, level, stack);
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    @Override public int tools() { return TOOLS; }

    @Override public ItemStack tool(int index) { return container.getItem(TOOL + index); }

    @Override public void setTool(int index, ItemStack stack) { set(TOOL + index, stack); }

    @Override public boolean isTool(ItemStack stack) { return isToolItem(stack); }

    /** Whether the stack is a Farmer's Delight skillet or cooking pot. */
    public static boolean standsOnBurner(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id.getNamespace().equals("farmersdelight")
                && (id.getPath().equals("skillet") || id.getPath().equals("cooking_pot"));
    }

    /** Which of the four burner quadrants a hit lands on, turned with the block's facing. */
    public static int burnerAt(BlockState state, BlockPos pos, Vec3 hit) {
        // The offsets of the hit inside the block, normally in 0..1 on each axis.
        double x = hit.x - pos.getX(), z = hit.z - pos.getZ();
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        // The offsets are turned so the quadrants stay fixed relative to the oven's front. SOUTH
        // and any facing without the property keep them as they are. For example, facing north, a
        // hit at (0.2, 0.2) becomes (0.8, 0.8).
        switch (facing) {
            case NORTH -> { x = 1 - x; z = 1 - z; }
            case WEST -> { double old = x; x = z; z = 1 - old; }
            case EAST -> { double old = x; x = 1 - z; z = old; }
            default -> {}
        }
        // Quadrants: 0 is high x and low z, 1 is low x and low z, 2 is high x and high z, and 3 is
        // low x and high z. The north example above gives 2.
        return x < 0.5 ? (z < 0.5 ? 1 : 3) : (z < 0.5 ? 0 : 2);
    }

    public static boolean isToolItem(ItemStack stack) {
        return !stack.isEmpty() && stack.is(UTENSILS);
    }

    /** Each rack place bakes on its own, one item at a time. */
    @Override public boolean bakesEachPlace() { return true; }
    @Override public int perPlace() { return 1; }

    /** Accepts stacks that have a baked result. */
    @Override
    public boolean takes(ItemStack stack) {
        return !stack.isEmpty() && !bakedOf(stack).isEmpty();
    }

    /** The baked result for a stack in this oven's level, or empty. */
    public ItemStack bakedOf(ItemStack stack) {
        net.minecraft.world.level.Level level = entity.getLevel();
        return level == null || stack.isEmpty() ? ItemStack.EMPTY : bakedOf(level, stack);
    }

    /** The first result over the baking recipe types; smelting counts only when it gives food. */
    public static ItemStack bakedOf(net.minecraft.world.level.Level level, ItemStack stack) {
        // A single item is used as the input, so the stack's size cannot affect which recipe
        // matches.
        SingleRecipeInput input = new SingleRecipeInput(stack.copyWithCount(1));
        for (RecipeType<?> type : bakingTypes()) {
            Optional<ItemStack> result = firstFor(level, type, input);
            // The first type that gives a non-empty result wins. A smelting result without the
            // food component is skipped, so something that only smelts into an ingot gives empty.
            if (result.isPresent() && (type != RecipeType.SMELTING || result.get().has(DataComponents.FOOD))) return result.get();
        }
        return ItemStack.EMPTY;
    }

    private static Optional<ItemStack> firstFor(net.minecraft.world.level.Level level, RecipeType<?> type, SingleRecipeInput input) {
        // The found recipe is assembled with the same input, and an empty result counts as no
        // match.
        return KitchenRecipes.find(level, (RecipeType<Recipe<SingleRecipeInput>>) type, input).map(holder -> holder.value().assemble(input, level.registryAccess()))
                .filter(result -> !result.isEmpty());
    }

    /** The oven's own recipe type, if registered. */
    public static RecipeType<?> ovenRecipes() {
        return BuiltInRegistries.RECIPE_TYPE.get(OVEN_RECIPES);
    }

    /** Recipe types the oven bakes, in order of preference: its own, then campfire, smoking and smelting. */
    private static List<RecipeType<?>> bakingTypes() {
        List<RecipeType<?>> types = new ArrayList<>();
        // The oven's own type leads the list, and only when it is registered. The vanilla types
        // always follow.
        BuiltInRegistries.RECIPE_TYPE.getOptional(OVEN_RECIPES).ifPresent(types::add);
        types.add(RecipeType.CAMPFIRE_COOKING);
        types.add(RecipeType.SMOKING);
        types.add(RecipeType.SMELTING);
        return types;
    }

    /** Ticks cooked so far at a place; negative means done. */
    private int cookTime(int place) {
        try {
            int[] times = (int[]) cookTimesField.get(entity);
            // A null array or a place past its end reads as 0, so it counts as not yet cooking.
            return times != null && place < times.length ? times[place] : 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return 0;
        }
    }

    /** Bake time scaled by Cooking for Blockheads' config multiplier, at least one tick. */
    public static int bakeTicks() {
        // For example, a multiplier of 0.5 gives 100 ticks, while 0.001 gives round(0.2) = 0,
        // which is raised to 1.
        return Math.max(1, (int) Math.round(BAKE_TICKS * cookTimeMultiplier()));
    }

    private static double cookTimeMultiplier() {
        try {
            Object config = Class.forName(CONFIG).getMethod("getActive").invoke(null);
            return config.getClass().getField("ovenCookTimeMultiplier").getDouble(config);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A missing config class or field falls back to 1 without setting the broken flag.
            return 1;
        }
    }

    @Override
    public float progress(int place) {
        // An empty place reports no progress, whatever the cook time array holds.
        if (place(place).isEmpty()) return 0;
        int time = cookTime(place);
        // A negative time reads as done. Otherwise, with 150 ticks cooked of 200, progress is
        // 0.75, capped at 1.
        return time < 0 ? 1 : Math.min(1, (float) time / bakeTicks());
    }

    @Override
    public int ticksLeft(int place) {
        // An item with no baked result reports 0 ticks left, so it never makes waitsForHeat()
        // true.
        if (place(place).isEmpty() || !takes(place(place))) return 0;
        int time = cookTime(place);
        return time < 0 ? 0 : Math.max(0, bakeTicks() - time);
    }

    /** Whether the oven is burning fuel. */
    @Override
    public boolean isHot() {
        try {
            // Any remaining burn time counts as hot.
            return burnTimeField.getInt(entity) > 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return false;
        }
    }

    /** Whether something on the rack still needs baking while the oven is cold. */
    @Override
    public boolean waitsForHeat() {
        if (isHot()) return false;
        // Scans all nine rack places and stops at the first one still needing heat.
        for (int place = 0; place < PLACES; place++) if (ticksLeft(place) > 0) return true;
        return false;
    }

    @Override
    public List<Baking> recipes(net.minecraft.world.level.Level level) {
        return recipesOf(level);
    }

    /** Everything the oven can bake, one entry per recipe that adds a new input,
     * sorted by id and cached per recipe source. */
    public static synchronized List<Baking> recipesOf(net.minecraft.world.level.Level level) {
        // The source is compared by identity, so a new source object rebuilds the list and the old
        // list is dropped.
        Object manager = KitchenRecipes.source(level);
        if (manager == listedFor) return listed;
        List<Baking> recipes = new ArrayList<>();
        Set<Item> covered = new HashSet<>();
        // Every entry takes the tick count read at build time, so a later config change shows only
        // after a rebuild.
        int ticks = bakeTicks();
        for (RecipeType<?> type : bakingTypes()) {
            // A type's inputs join covered only after the whole type is scanned. Recipes of one
            // type that share inputs are all listed, while a later type's recipe whose inputs were
            // all covered by an earlier type is skipped. For example, a potato cooked by both
            // campfire and smoking is listed only under campfire.
            Set<Item> inputs = new HashSet<>();
            for (RecipeHolder<?> holder : KitchenRecipes.recipes(level)) {
                Recipe<?> recipe = holder.value();
                // Only the first ingredient is read. Recipes with none, or with an empty first
                // ingredient, are ignored.
                if (recipe.getType() != type || RecipeParts.ingredients(recipe).isEmpty()
                        || RecipeParts.ingredients(recipe).get(0).isEmpty()) continue;
                ItemStack result = RecipeParts.result(recipe);
                if (result.isEmpty()) continue;
                // The same food-only rule for smelting that bakedOf() applies.
                if (type == RecipeType.SMELTING && !result.has(DataComponents.FOOD)) continue;
                Ingredient ingredient = RecipeParts.ingredients(recipe).get(0);
                boolean fresh = false;
                for (ItemStack item : RecipeParts.items(ingredient)) {
                    // One uncovered item is enough for the recipe to count as new.
                    fresh |= !covered.contains(item.getItem());
                    inputs.add(item.getItem());
                }
                if (fresh) {
                    // Campfire recipes are marked "campfire", and all other types are marked
                    // "food".
                    String kind = type == RecipeType.CAMPFIRE_COOKING ? "campfire" : "food";
                    recipes.add(new Baking(holder.id(), List.of(ingredient), 0, 0, result.copy(), ticks, kind));
                }
            }
            covered.addAll(inputs);
        }
        // Sorting by the id string gives an order that does not depend on recipe iteration order.
        recipes.sort(java.util.Comparator.comparing(baked -> baked.id().toString()));
        listedFor = manager;
        // The stored list is an unmodifiable copy, so callers cannot alter the cache.
        return listed = List.copyOf(recipes);
    }

    /** Fires Cooking for Blockheads' smelted event for a taken stack. */
    @Override
    public void onTaken(Player player, ItemStack stack) {
        // The interface's default handling runs first, and the event is fired afterwards.
        KitchenOven.super.onTaken(player, stack);
        net.minecraft.world.level.Level level = entity.getLevel();
        if (level == null || stack.isEmpty()) return;
        try {
            // The event class is looked up on each take. A failure here is logged at debug level
            // only and does not mark the adapter broken.
            Class<?> type = Class.forName(SMELTED_EVENT);
            Object event = type.getConstructor(Player.class, net.minecraft.world.level.Level.class, BlockPos.class, ItemStack.class)
                    .newInstance(player, level, entity.getBlockPos(), stack);
            Field mapper = type.getField("EVENT");
            // Reads the event's static EVENT field, calls invoker() on it and hands the event to
            // the result as a Consumer.
            Object invoker = mapper.getType().getMethod("invoker").invoke(mapper.get(null));
            ((java.util.function.Consumer) invoker).accept(event);
        } catch (ReflectiveOperationException | RuntimeException e) {
            HandsOnDelight.LOGGER.debug("Cooking for Blockheads' smelted event not fired", e);
        }
    }
}

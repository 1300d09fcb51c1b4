/*
 * Adapts an oven block entity, reached through KitchenEdOven's accessor methods, to KitchenOven:
 * slots 0-8 hold ingredients that bake together as one, slot 10 holds bakeware and slot 11 the
 * product. Recipes of the oven type are read by reflection into Baking records, and their
 * container items form the set that counts as bakeware. Both are cached statically per recipe
 * source. Progress compares the block entity's cook time with the ticks of the recipe matched
 * against the current grid, and that match is cached per game tick. Calls to whileDoor while the
 * door is open hold the timer, and a call with the door closed ends the hold.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.RecipeParts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * extradelight's oven as a {@link KitchenOven}: nine ingredient places, a
 * bakeware slot and an output slot, with recipes of the {@code extradelight:oven}
 * RecipeType. Progress, contents and the finished product are read from the
 * block entity; while the door is open the cook timer is held.
 */
public final class EdOven implements KitchenOven {

    public static final String MOD_ID = "extradelight";
    public static final ResourceLocation OVEN_ID = ResourceLocation.fromNamespaceAndPath(MOD_ID, "oven");
    public static final ResourceLocation BAKING = ResourceLocation.fromNamespaceAndPath(MOD_ID, "oven");

    public static final int PLACES = 9;             // ingredient slots 0-8
    public static final int BAKEWARE_SLOT = 10;
    public static final int OUTPUT_SLOT = 11;
    /** Stack limit of one ingredient place. */
    public static final int PER_PLACE = 64;

    /**
     * Shared by every instance and guarded by the EdOven.class lock; listedFor is compared by
     * identity with the recipe source, so a new source object triggers a rebuild.
     */
    private static Object listedFor;
    private static List<Baking> listed = List.of();
    private static Set<Item> bakewareItems = Set.of();

    private final KitchenEdOven oven;
    /** The cook time held while the door is open, or -1 - see whileDoor. */
    private int heldAt = -1;

    /**
     * Match cache for making(); madeAt starts at Long.MIN_VALUE so the first call always computes.
     */
    private Optional<Baking> made = Optional.empty();
    private long madeAt = Long.MIN_VALUE;

    private EdOven(KitchenEdOven oven) {
        this.oven = oven;
    }

    /** Null unless the block entity is extradelight's oven. */
    public static EdOven of(BlockEntity entity) {
        // Each call builds a new wrapper, so heldAt and the match cache last only as long as the
        // caller keeps it.
        return entity instanceof KitchenEdOven oven ? new EdOven(oven) : null;
    }

    @Override
    public BlockEntity blockEntity() {
        return oven.handson$entity();
    }

    private void setItem(int slot, ItemStack stack) {
        oven.handson$setItem(slot, stack);
    }

    // ---- places: nine ingredient slots, no per-slot recipe ----

    @Override
    public int places() {
        return PLACES;
    }

    @Override
    public ItemStack place(int index) {
        return oven.handson$item(index);
    }

    @Override
    public void setPlace(int index, ItemStack stack) {
        setItem(index, stack);
    }

    // ---- output and bakeware ----

    @Override
    public int outputs() {
        return 1;
    }

    @Override
    public ItemStack output(int index) {
        return oven.handson$item(OUTPUT_SLOT);
    }

    @Override
    public void setOutput(int index, ItemStack stack) {
        setItem(OUTPUT_SLOT, stack);
    }

    @Override
    public boolean usesBakeware() {
        return true;
    }

    @Override
    public ItemStack bakeware() {
        return oven.handson$item(BAKEWARE_SLOT);
    }

    @Override
    public void setBakeware(ItemStack stack) {
        setItem(BAKEWARE_SLOT, stack);
    }

    @Override
    public boolean isBakeware(ItemStack stack) {
        Level level = blockEntity().getLevel();
        // Empty stacks never count, and without a level the recipe cache cannot be read, so the
        // answer is false.
        return !stack.isEmpty() && level != null && isBakeware(level, stack);
    }

    /** Whether the item is any bakeware kind a baking recipe uses. */
    public static boolean isBakeware(Level level, ItemStack stack) {
        // Rebuilds the cache if the recipe source changed; the read below takes the same lock as
        // recipesOf, so it never sees a half-built set.
        recipesOf(level); // keep the cached set fresh
        synchronized (EdOven.class) {
            return bakewareItems.contains(stack.getItem());
        }
    }

    @Override
    public boolean bakesEachPlace() {
        return false; // nine ingredients bake as one
    }

    @Override
    public int perPlace() {
        return PER_PLACE;
    }

    @Override
    public boolean takes(ItemStack stack) {
        // Bakeware is refused here so it goes to the bakeware slot rather than an ingredient
        // place.
        return !stack.isEmpty() && !isBakeware(stack);
    }

    // ---- progress: the running bake, straight from the block entity ----

    /** The running bake's recipe, or null if the nine ingredients make none. */
    private Baking making() {
        Level level = blockEntity().getLevel();
        if (level == null) return null;
        // Matching runs at most once per game tick per wrapper; later calls in the same tick reuse
        // the result.
        if (madeAt != level.getGameTime()) {
            ItemStack[] grid = new ItemStack[PLACES];
            for (int i = 0; i < PLACES; i++) grid[i] = place(i);
            made = KitchenOven.matching(recipes(level), grid, bakeware());
            madeAt = level.getGameTime();
        }
        return made.orElse(null);
    }

    /** The running bake's tick count, else the block entity's own total. */
    private int total() {
        Baking recipe = making();
        // Falls back to the block entity's own total when the grid matches no recipe.
        return recipe != null ? recipe.ticks() : oven.handson$cookTimeTotal();
    }

    @Override
    public float progress(int place) {
        int time = oven.handson$cookTime();
        // total() is skipped while idle, which avoids recipe matching when nothing is cooking.
        int total = time > 0 ? total() : 0;
        // Every place reports the same shared progress; for example, cook time 50 of 200 gives
        // 0.25 for each non-empty place.
        return !place(place).isEmpty() && time > 0 && total > 0 ? Math.min(1f, (float) time / total) : 0f;
    }

    @Override
    public int ticksLeft(int place) {
        int time = oven.handson$cookTime();
        int total = time > 0 ? total() : 0;
        // With the same 50 of 200, 150 ticks remain; clamping keeps an overrun at 0.
        return !place(place).isEmpty() && time > 0 && total > 0 ? Math.max(0, total - time) : 0;
    }

    @Override
    public boolean isHot() {
        return oven.handson$isHeated();
    }

    @Override
    public boolean waitsForHeat() {
        // Waiting only counts when the ingredients and bakeware form a recipe.
        return !isHot() && making() != null;
    }

    /** On the server side, the oven also awards the player who took the bake. */
    @Override
    public void onTaken(Player player, ItemStack stack) {
        KitchenOven.super.onTaken(player, stack);
        // The award runs only on the server.
        if (!player.level().isClientSide()) oven.handson$award(player);
    }

    /** While the door is open, the cook timer is held at the lowest value seen
     *  during this opening. */
    @Override
    public void whileDoor(StationContext station, boolean open) {
        if (!open) {
            heldAt = -1; // the next opening starts a new hold
            return;
        }
        int time = oven.handson$cookTime();
        // The hold only moves down. If the door opens at 40 and the block entity advances to 41,
        // the time is set back to 40; if the timer resets to 0, the hold follows it to 0.
        if (heldAt < 0 || time < heldAt) heldAt = time;
        if (time != heldAt) oven.handson$setCookTime(heldAt);
    }

    // ---- recipes: extradelight's extradelight:oven type ----

    @Override
    public List<Baking> recipes(Level level) {
        return recipesOf(level);
    }

    public static synchronized List<Baking> recipesOf(Level level) {
        Object manager = KitchenRecipes.source(level);
        // Same source object as last time, so the cached list is returned unchanged.
        if (manager == listedFor) return listed;
        List<Baking> out = new ArrayList<>();
        Set<Item> bakeware = new HashSet<>();
        for (RecipeHolder<?> holder : KitchenRecipes.recipes(level)) {
            Recipe<?> recipe = holder.value();
            // Only recipes whose registered type key equals BAKING are kept.
            if (!BAKING.equals(BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()))) continue;
            try {
                ItemStack result = RecipeParts.result(recipe);
                List<Ingredient> ingredients = List.copyOf(RecipeParts.ingredients(recipe));
                // These three values are read through public no-argument methods looked up by
                // name; a missing method or a wrong return type throws and is caught below.
                ItemStack container = (ItemStack) recipe.getClass().getMethod("getOutputContainer").invoke(recipe);
                int ticks = (Integer) recipe.getClass().getMethod("getCookTime").invoke(recipe);
                boolean usesUp = (Boolean) recipe.getClass().getMethod("shouldConsumeContainer").invoke(recipe);
                // Recipes that need more ingredients than there are places, or that have no
                // result, can never be baked here and are left out.
                if (result.isEmpty() || ingredients.isEmpty() || ingredients.size() > PLACES) continue;
                if (container == null || container.isEmpty() || ingredients.stream().anyMatch(Ingredient::isEmpty)) continue;
                String kind = BuiltInRegistries.ITEM.getKey(container.getItem()).toString();
                // The container is stored with a count of 1 and the result is copied, so the
                // cached record does not share the recipe's stacks.
                out.add(new Baking(holder.id(), ingredients, 0, 0,
                        result.copy(), ticks, kind, container.copyWithCount(1), usesUp));
                bakeware.add(container.getItem());
            } catch (ReflectiveOperationException | RuntimeException skipped) {
                // a recipe of this type with an unexpected shape is skipped
            }
        }
        // The new list and set are published only after the whole loop finishes, and as
        // unmodifiable copies.
        listedFor = manager;
        listed = List.copyOf(out);
        bakewareItems = Set.copyOf(bakeware);
        return listed;
    }
}

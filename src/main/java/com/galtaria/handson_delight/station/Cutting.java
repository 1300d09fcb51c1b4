/*
 * Reads the cutting board recipes from a recipe manager, caches them, and answers which recipes
 * cut an item, which stacks are their tools, and how many strokes a cut takes. Every lookup goes
 * through cached, which rebuilds the lists when the manager's recipe map is a different object, so
 * results follow recipe reloads. In the cached order, cooking recipes come first, and the first
 * match decides both the tool found and the strokes planned.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.KitchenTags;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.mixin.RecipeManagerAccessor;
import com.galtaria.handson_delight.platform.Platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CakeBlock;

import vectorwing.farmersdelight.common.block.PieBlock;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/**
 * Cutting board recipe lookups: which recipes cut an item, with which tool, and how a cut is
 * planned.
 */
public final class Cutting {
    /** Most strokes a cut can take. */
    public static final int MOST_MARKS = 3;

    /** Strokes for items cut in strips. */
    private static final int STRIPS = 3;

    /** Cached recipe lists per recipe manager, or per key a caller names, released with it. */
    private static final Map<Object, Cached> CACHE = new WeakHashMap<>();

    private Cutting() {
    }

    /** Every cutting recipe with an ingredient, in id order. */
    public static List<CuttingBoardRecipe> everything(Level level) {
        // Pure id order with no cooking-first grouping; the list is an unmodifiable copy shared by
        // every caller.
        return cached(level).everything();
    }

    /**
     * The cutting recipes, those tied to cooking first, each group in id order.
     *
     * <p>Cached per recipe manager until its recipe map changes.
     */
    public static List<CuttingBoardRecipe> all(Level level) {
        return cached(level).ordered();
    }

    /** The cached recipe lists for {@code level}'s recipe manager. */
    private static Cached cached(Level level) {
        return cached(level.getRecipeManager(), level);
    }

    /** The cached recipe lists for {@code manager}, rebuilt when its recipe map has changed. */
    private static Cached cached(RecipeManager manager, Level level) {
        // The map is read before locking; a reload that swaps the map fails the identity test
        // below and forces a rebuild.
        return cached(manager, ((RecipeManagerAccessor) manager).handson$byName(), level);
    }

    /** The cached recipe lists of {@code recipes}, kept under {@code key} until the map changes. */
    private static Cached cached(Object key, Map<ResourceLocation, RecipeHolder<?>> recipes, Level level) {
        // WeakHashMap is not synchronized, so every read and write of the cache happens under this
        // lock.
        synchronized (CACHE) {
            Cached cached = CACHE.get(key);
            // Compared by reference, not equals, so a new map with the same contents still
            // rebuilds.
            if (cached == null || cached.from() != recipes) {
                List<CuttingBoardRecipe> everything = new ArrayList<>();
                Map<CuttingBoardRecipe, ResourceLocation> ids = new IdentityHashMap<>();
                for (RecipeHolder<?> holder : recipes.values()) {
                    // Recipes without ingredients are dropped because later lookups read the first
                    // ingredient without a check.
                    if (holder.value().getType() == FarmersDelightContent.CUTTING.get()
                            && holder.value() instanceof CuttingBoardRecipe cutting && !cutting.getIngredients().isEmpty()) {
                        everything.add(cutting);
                        ids.put(cutting, holder.id());
                    }
                }
                // deterministic order: recipe ids, not load order
                everything.sort(Comparator.comparing(ids::get));
                List<CookingPotRecipe> pot = Platform.INSTANCE.cookingRecipes(level).stream()
                        .map(RecipeHolder::value).toList();
                // A stable two-pass partition puts cooking recipes first and then the rest, each
                // group in id order; with ids a, b, c and only c cooking, the order is c, a, b.
                List<CuttingBoardRecipe> ordered = new ArrayList<>(everything.stream()
                        .filter(recipe -> isCooking(recipe, pot)).toList());
                everything.stream().filter(recipe -> !ordered.contains(recipe)).forEach(ordered::add);
                cached = new Cached(recipes, List.copyOf(everything), List.copyOf(ordered), ids);
                CACHE.put(key, cached);
            }
            return cached;
        }
    }

    /**
     * Whether a recipe belongs with cooking: its input is food, one of its results is food or
     * goes into a cooking pot recipe, or it is a knife recipe whose results are all cooking pot
     * containers.
     */
    public static boolean isCooking(CuttingBoardRecipe recipe, List<CookingPotRecipe> pot) {
        // Only the first ingredient is checked; the cache filter makes sure it exists for every
        // recipe the cache hands out.
        Ingredient ingredient = recipe.getIngredients().get(0);
        for (ItemStack input : ingredient.getItems()) {
            if (input.has(DataComponents.FOOD)) {
                return true;
            }
        }
        List<ItemStack> results = recipe.getResults();
        for (ItemStack result : results) {
            if (result.has(DataComponents.FOOD)
                    || pot.stream().anyMatch(cooking -> cooking.getIngredients().stream()
                            .anyMatch(in -> in.test(result)))) {
                return true;
            }
        }
        // An iron knife stack probes the tool: recipes whose tool accepts it count as knife
        // recipes.
        ItemStack knife = new ItemStack(
                BuiltInRegistries.ITEM.get(FarmersDelightContent.id("iron_knife")));
        // Last case: every result must be the non-empty output container of some cooking pot
        // recipe, and a recipe without results fails.
        return !results.isEmpty() && tool(recipe).test(knife)
                && results.stream().allMatch(result -> pot.stream()
                .map(CookingPotRecipe::getOutputContainer)
                .anyMatch(container -> !container.isEmpty() && container.is(result.getItem())));
    }

    /** Keyed on the recipe map's identity: a new map rebuilds it. */
    private record Cached(Map<?, ?> from, List<CuttingBoardRecipe> everything,
                          List<CuttingBoardRecipe> ordered,
                          Map<CuttingBoardRecipe, ResourceLocation> ids) {
    }

    /** The recipe's id. */
    public static ResourceLocation id(Level level, CuttingBoardRecipe recipe) {
        // Null for a recipe missing from the current cache, such as one from an earlier recipe
        // map.
        return cached(level).ids().get(recipe);
    }

    /** Every recipe that cuts {@code item}, in {@link #all(Level)} order. */
    public static List<CuttingBoardRecipe> recipesFor(Level level, ItemStack item) {
        return recipesFor(all(level), item);
    }

    /**
     * Tests only each recipe's first ingredient, keeps the order of all, and returns an empty list
     * for an empty stack.
     */
    private static List<CuttingBoardRecipe> recipesFor(List<CuttingBoardRecipe> all, ItemStack item) {
        List<CuttingBoardRecipe> found = new ArrayList<>();
        if (!item.isEmpty()) {
            all.stream().filter(recipe -> recipe.getIngredients().get(0).test(item)).forEach(found::add);
        }
        return found;
    }

    /** How an item is cut. */
    public enum Style {
        ACROSS,
        STRAIGHT,
        WEDGES,
        STRIPS
    }

    /** A cut's number of strokes and how it is made. */
    public record Plan(int marks, Style style) {
    }

    /** As {@link #plan(RecipeManager, Level, ItemStack)}, with {@code level}'s recipe manager. */
    public static Plan plan(Level level, ItemStack item) {
        return plan(level.getRecipeManager(), level, item);
    }

    /**
     * How {@code item} is cut: the style from its tags and shape, the strokes from the pieces
     * its first recipe makes.
     */
    public static Plan plan(RecipeManager manager, Level level, ItemStack item) {
        return plan(manager, ((RecipeManagerAccessor) manager).handson$byName(), level, item);
    }

    /**
     * As {@link #plan(RecipeManager, Level, ItemStack)}, from {@code recipes}, such as the ones a
     * client was sent, whose lists are cached under {@code key}.
     */
    public static Plan plan(Object key, Map<ResourceLocation, RecipeHolder<?>> recipes, Level level, ItemStack item) {
        // Wedges win when an item has several tags; pies and cakes held as block items are wedges
        // even without the tag.
        Style style = item.is(KitchenTags.CUT_IN_WEDGES) || isRound(item) ? Style.WEDGES
                : item.is(KitchenTags.CUT_IN_STRIPS) ? Style.STRIPS
                : item.is(KitchenTags.SLICED_STRAIGHT) ? Style.STRAIGHT : Style.ACROSS;
        // Strips skip the recipe lookup and always take three strokes.
        if (style == Style.STRIPS) {
            return new Plan(STRIPS, style);
        }
        // Uses the given manager's cooking-first order; an item with no recipe counts as 2 pieces.
        int pieces = recipesFor(cached(key, recipes, level).ordered(), item).stream()
                .findFirst().map(Cutting::pieces).orElse(2);
        // Wedges need half as many strokes as pieces, rounded up: 4 pieces give (4 + 1) / 2 = 2.
        // Other styles need one stroke fewer than the pieces, so 4 pieces give 3.
        int marks = style == Style.WEDGES ? (pieces + 1) / 2 : pieces - 1;
        // Keeps strokes within 1 to 3: 1 piece across gives 0, raised to 1; 9 pieces give 8,
        // lowered to 3.
        return new Plan(Mth.clamp(marks, 1, MOST_MARKS), style);
    }

    /**
     * Only block items that place a pie or cake count; other round foods need the wedge tag.
     */
    private static boolean isRound(ItemStack item) {
        return item.getItem() instanceof BlockItem block
                && (block.getBlock() instanceof PieBlock || block.getBlock() instanceof CakeBlock);
    }

    /**
     * How many pieces a full cut makes: the first result's count plus one per further result,
     * or 2 when the recipe has no results.
     */
    static int pieces(CuttingBoardRecipe recipe) {
        List<ItemStack> results = recipe.getResults();
        if (results.isEmpty()) {
            return 2;
        }
        // Example: results of 2 of one item and 1 of another give 2 + 2 - 1 = 3 pieces; the counts
        // of later results are ignored.
        return results.get(0).getCount() + results.size() - 1;
    }

    /**
     * The inventory slot holding a tool that cuts {@code item}: the selected slot, then the
     * offhand, then the main inventory; {@code -1} when there is none.
     */
    public static int toolSlot(Level level, ItemStack item, Inventory inventory) {
        // Looks the recipes up once, then tests each slot against them; empty slots never match.
        List<CuttingBoardRecipe> recipes = recipesFor(level, item);
        if (findWith(recipes, inventory.getSelected()).isPresent()) {
            return inventory.selected;
        }
        if (findWith(recipes, inventory.getItem(Inventory.SLOT_OFFHAND)).isPresent()) {
            return Inventory.SLOT_OFFHAND;
        }
        // Slots 0 to 35 are the hotbar and the main inventory.
        for (int slot = 0; slot < 36; slot++) {
            if (findWith(recipes, inventory.getItem(slot)).isPresent()) {
                return slot;
            }
        }
        return -1;
    }

    /** Whether the item is a tiered tool, a trident or shears. */
    public static boolean canStick(ItemStack item) {
        // Checks the item class only, not recipes, so it can disagree with isTool in either
        // direction.
        return item.getItem() instanceof TieredItem || item.getItem() instanceof TridentItem
                || item.getItem() instanceof ShearsItem;
    }

    /** Whether a stack is the tool of any cutting recipe. */
    public static boolean isTool(Level level, ItemStack item) {
        // Scans every recipe; an empty stack is never a tool.
        return !item.isEmpty() && everything(level).stream().anyMatch(recipe -> tool(recipe).test(item));
    }

    /**
     * As {@link #isTool(Level, ItemStack)}, unless the stack cuts nothing on the board and is an
     * ingredient of one of {@code dishes}.
     */
    public static boolean isTool(Level level, ItemStack item, ItemStack onBoard, List<AssemblyRecipes.Assembly> dishes) {
        // Example: a tool stack that cuts nothing on the board but is an ingredient of a listed
        // dish is not a tool; if it cuts the board item, it stays one.
        return isTool(level, item)
                && (findWith(level, onBoard, item).isPresent()
                    || dishes.stream().noneMatch(dish -> dish.ingredients().stream().anyMatch(ingredient -> ingredient.test(item))));
    }

    /** The recipe's tool ingredient. */
    public static Ingredient tool(CuttingBoardRecipe recipe) {
        // Goes through the platform layer to get a plain Ingredient from the recipe's tool.
        return Platform.INSTANCE.unwrap(recipe.getTool());
    }

    /** The first recipe that cuts {@code item} with {@code tool}, if any. */
    public static Optional<CuttingBoardRecipe> findWith(Level level, ItemStack item, ItemStack tool) {
        return tool.isEmpty() ? Optional.empty() : findWith(recipesFor(level, item), tool);
    }

    /** The first of {@code recipes} that {@code tool} can make, if any. */
    public static Optional<CuttingBoardRecipe> findWith(List<CuttingBoardRecipe> recipes, ItemStack tool) {
        // Takes the first match in list order, so under all's order a cooking recipe wins over the
        // others.
        return tool.isEmpty() ? Optional.empty()
                : recipes.stream().filter(recipe -> tool(recipe).test(tool)).findFirst();
    }
}

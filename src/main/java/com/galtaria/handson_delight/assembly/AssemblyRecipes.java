/*
 * Builds and answers queries about the crafting recipes that can be stacked layer by layer on a
 * cutting board. At data load, collect() filters raw recipe JSON by namespace and shape. load()
 * then parses each entry against the loaded RecipeManager and publishes the candidates, the
 * collected ids, a weak reference to the manager and the registries in static volatile fields. The
 * first later call to all(), book() or isMadeOnTheBoard() runs choose(current()) once under a
 * class lock, merging modest meals, rechecked candidates and tag-marked plain recipes before
 * filtering them by result tags and food tests; load() and tagsChanged() drop that cache. read()
 * rebuilds dishes from the book on the client, and fits(), canGrow() and complete() use a
 * backtracking assign() to match stacked layers to ingredients, with the first layer as the base.
 */
package com.galtaria.handson_delight.assembly;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.KitchenTags;
import com.galtaria.handson_delight.mixin.RecipeManagerAccessor;
import com.galtaria.handson_delight.platform.Platform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CakeBlock;

import vectorwing.farmersdelight.common.block.FeastBlock;
import vectorwing.farmersdelight.common.block.PieBlock;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

/**
 * The crafting recipes that can be put together layer by layer on the cutting board.
 * <p>
 * On the server, Farmer's Delight (and add-on) crafting recipes are collected from their JSON,
 * matched against the loaded recipes and filtered down to dishes; the chosen ones are sent to
 * the client as a book of id and JSON entries, which is read back with {@link #read(ListTag)}.
 * </p>
 */
public final class AssemblyRecipes {

    /** Results in this tag are always laid on the board. */
    public static final TagKey<Item> ASSEMBLED =
            TagKey.create(Registries.ITEM, HandsOnDelight.id("assembled"));

    /** Results in this tag are never laid on the board. */
    public static final TagKey<Item> NOT_ASSEMBLED =
            TagKey.create(Registries.ITEM, HandsOnDelight.id("not_assembled"));

    /** Tools and utensils: a recipe with an ingredient made only of these is not a dish. */
    public static final TagKey<Item> WORKSHOP =
            TagKey.create(Registries.ITEM, HandsOnDelight.id("workshop"));

    /** The recipe type of Farmer's Delight's dough recipe. */
    private static final String DOUGH = FarmersDelightContent.id("dough").toString();

    /**
     * Compared with a recipe JSON's "type" in laysLikeACraftingTable(), alongside the dough type.
     */
    private static final String SHAPELESS = "minecraft:crafting_shapeless";
    private static final String SHAPED = "minecraft:crafting_shaped";
    /**
     * Side of the crafting grid: GRID * GRID = 9 caps the ingredient count, and shaped cells are
     * mapped to slot row * GRID + column.
     */
    private static final int GRID = 3;

    /** The collected recipes that were read at the last load. */
    private static volatile List<Assembly> candidates = List.of();

    /** The ids of the collected recipes, so that tagged recipes are not taken twice. */
    private static volatile Set<ResourceLocation> collected = Set.of();

    /** The server's recipe manager, held weakly so that a closed world can be collected. */
    private static volatile WeakReference<RecipeManager> server = new WeakReference<>(null);
    /**
     * The registries passed to the last load(); current() and tagged() use them to resolve results
     * and encode recipes, and the field stays null until load() runs.
     */
    private static volatile HolderLookup.Provider serverRegistries;

    /** The recipes chosen from the candidates and tags; cleared when recipes or tags change. */
    private static volatile Chosen chosen;

    /** Items of whole food blocks (feasts, pies, cakes). */
    private static volatile Set<Item> wholeFoodItems;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private AssemblyRecipes() {}

    /** How a finished dish is put together. */
    public enum Finish {
        /**
         * Chosen per dish by Assembly.finish(); each Base only supplies the default.
         */
        PRESS, TOSS, ROLL, SKEWER, KNEAD, ARRANGE, SANDWICH, SHAPE, FREEZE
    }

    /**
     * The kinds of base a dish is laid on, each with the words that name it in an ingredient and
     * its usual finish. The first kind whose word names an ingredient is taken.
     */
    public enum Base {
        /**
         * Declaration order matters: parse() scans Base.values() in this order and takes the first
         * kind whose word appears in any ingredient path, so a recipe with both a bowl and bread
         * gets BOWL.
         */
        BOWL("bowl", Finish.TOSS),
        BOTTLE("glass_bottle", Finish.PRESS),
        BREAD(Finish.PRESS, "bread", "burger"),
        TORTILLA(Finish.ROLL, "tortilla", "flatbread"),
        TOAST("toast", Finish.PRESS),
        CRUST("pie_crust", Finish.PRESS),
        /**
         * Words are matched as substrings of an item or tag path, so a tag path such as
         * "rods/wooden" marks a stick base.
         */
        STICK(Finish.SKEWER, "stick", "rods/wooden", "blaze_rod"),
        KELP("kelp", Finish.ROLL),
        RICE("rice", Finish.ROLL),
        WHEAT(Finish.KNEAD, "wheat", "dough", "flour"),
        /** No named base: the first ingredient is the base. */
        FIRST(null, Finish.PRESS);

        /** Parts of ingredient ids that mark this kind of base. */
        private final String[] words;
        private final Finish finish;

        /**
         * A null word gives an empty array, so FIRST is never matched by the scan and is only the
         * fallback.
         */
        Base(String word, Finish finish) {
            this(finish, word == null ? new String[0] : new String[] {word});
        }

        /**
         * The varargs array is stored as given and read directly by parse()'s scan.
         */
        Base(Finish finish, String... words) {
            this.words = words;
            this.finish = finish;
        }

        public Finish finish() {
            return this.finish;
        }
    }

    /**
     * A recipe that can be laid on the board: its id, the crafting recipe, its ingredients with
     * their slots in the crafting grid, the index of the base ingredient and its kind, the
     * result and the recipe's JSON.
     */
    public record Assembly(
            ResourceLocation id,
            CraftingRecipe recipe,
            List<Ingredient> ingredients,
            int[] slots,
            int base,
            Base kind,
            ItemStack result,
            JsonObject json) {

        /** How this dish is finished, from its base and its result. */
        public Finish finish() {
            // Order of checks: bowls decide first, then any block result is pressed, then results
            // whose path ends in "dough" are kneaded whatever their base, and only then does the
            // base kind decide. A bowl dish with a block result is ARRANGE, because isTossed()
            // returns false for blocks unless the result is tagged TOSSED.
            if (this.kind == Base.BOWL) return this.isTossed() ? Finish.TOSS : Finish.ARRANGE;
            if (this.isBlock()) return Finish.PRESS;
            if (BuiltInRegistries.ITEM.getKey(this.result.getItem()).getPath().endsWith("dough"))
                return Finish.KNEAD;
            return switch (this.kind) {
                // Bread: a wrap rolls; otherwise a second ingredient equal to the base (a lid)
                // presses, and an open stack is a SANDWICH.
                case BREAD -> this.isWrap() ? Finish.ROLL
                        : this.isClosed() ? Finish.PRESS : Finish.SANDWICH;
                // frozen results and those made with ice are frozen instead of skewered
                case STICK -> this.result.is(KitchenTags.FROZEN)
                        || this.ingredients.stream()
                                .anyMatch(in -> in.test(new ItemStack(Items.ICE))) ? Finish.FREEZE
                                : Finish.SKEWER;
                // Rice dishes tagged ARRANGED are arranged, and all others are shaped.
                case RICE -> this.result.is(KitchenTags.ARRANGED)
                        ? Finish.ARRANGE
                        : Finish.SHAPE;
                // Remaining kinds use their declared default, e.g. TORTILLA and KELP roll, WHEAT
                // kneads, FIRST presses.
                default -> this.kind.finish();
            };
        }

        /** Whether another ingredient equals the base, closing the dish like a sandwich lid. */
        private boolean isClosed() {
            // Every ingredient except the base itself is compared with the base using
            // Ingredient.equals; the first equal one closes the dish.
            for (int i = 0; i < this.ingredients.size(); i++) {
                if (i != this.base && this.ingredients.get(i).equals(this.ingredients.get(this.base))) return true;
            }
            return false;
        }

        /** Whether a bowl dish is tossed: not when it holds meat, fish, eggs or bacon. */
        private boolean isTossed() {
            // TOSSED is checked before ARRANGED, so a result carrying both tags is tossed.
            if (this.result.is(KitchenTags.TOSSED)) return true;
            if (this.result.is(KitchenTags.ARRANGED) || this.isBlock()) return false;
            for (int i = 0; i < this.ingredients.size(); i++) {
                // Only the first matching stack of each ingredient is inspected, so a tag
                // ingredient is judged by its first item; ingredients with no items and the base
                // are skipped.
                ItemStack[] matches = this.ingredients.get(i).getItems();
                if (i == this.base || matches.length == 0) continue;
                var food = matches[0];
                // Meat, fish and the CRACKED tag are checked by tag, and eggs and bacon by a
                // substring of the item path, so any item whose path contains "egg" counts.
                boolean cooked = food.is(ItemTags.MEAT) || food.is(ItemTags.FISHES)
                        || food.is(KitchenTags.CRACKED)
                        || BuiltInRegistries.ITEM.getKey(food.getItem())
                                .getPath()
                                .contains("egg")
                        || BuiltInRegistries.ITEM.getKey(food.getItem())
                                .getPath()
                                .contains("bacon");
                // One such ingredient makes the bowl arranged; a bowl holding only other foods
                // falls through to tossed.
                if (cooked) return false;
            }
            return true;
        }

        /** This dish with the given recipe in place of its own. */
        private Assembly madeBy(CraftingRecipe made) {
            // Compares by reference and returns this when nothing changes; the new record shares
            // the same lists, slots and JSON objects.
            return made == this.recipe
                    ? this
                    : new Assembly(
                            this.id,
                            made,
                            this.ingredients,
                            this.slots,
                            this.base,
                            this.kind,
                            this.result,
                            this.json);
        }

        /** Whether the dish is shown in the book. */
        public boolean inBook() {
            // Only the presence of the key matters; its value is never read.
            return !this.json.has("handson_delight:hidden");
        }

        /** Whether the result is a placeable block. */
        public boolean isBlock() {
            // Used by finish() to press block results and by isTossed() to keep them arranged.
            return this.result.getItem() instanceof BlockItem;
        }

        /** Whether the result is a wrap, by tag or by name. */
        private boolean isWrap() {
            // The tag or a path containing "wrap" or "burrito" both count, so untagged wraps are
            // still rolled.
            String name =
                    BuiltInRegistries.ITEM.getKey(this.result.getItem()).getPath();
            return this.result.is(KitchenTags.WRAPPED)
                    || name.contains("wrap")
                    || name.contains("burrito");
        }
    }

    /** The chosen dishes, their recipe ids and the book sent to clients. */
    private record Chosen(List<Assembly> all, Set<ResourceLocation> ids, ListTag book) {}

    /** All collected recipes read at the last load, before choosing. */
    public static List<Assembly> candidates() {
        // Replaced as a whole by load() with an unmodifiable copy, so callers get a stable
        // snapshot.
        return candidates;
    }

    /** The dishes that can be laid on the board. */
    public static List<Assembly> all() {
        // Goes through chosen(), so the first call after a load or tag change builds the dishes.
        return chosen().all();
    }

    /** The book entries of the chosen dishes. */
    public static ListTag book() {
        return chosen().book();
    }

    /** Whether the stack is an ingredient of a dish laid on the board. */
    public static boolean isIngredient(ItemStack stack) {
        return all().stream().anyMatch(dish -> dish.ingredients().stream().anyMatch(ingredient -> ingredient.test(stack)));
    }

    /** Whether the recipe with this id is made on the board. */
    public static boolean isMadeOnTheBoard(ResourceLocation id) {
        // Includes the modest meal recipe id as well as every chosen dish's id.
        return chosen().ids().contains(id);
    }

    /**
     * Double-checked lazy build: the volatile field is read once into a local, then read again
     * under the class lock so that only one thread runs choose(); load() and tagsChanged() set it
     * to null to force a rebuild.
     */
    private static Chosen chosen() {
        Chosen now = chosen;
        if (now == null) {
            synchronized (AssemblyRecipes.class) {
                now = chosen;
                if (now == null) {
                    chosen = now = choose(current());
                }
            }
        }
        return now;
    }

    /** The candidates matched against the server's current recipes, plus the tagged ones. */
    private static List<Assembly> current() {
        // With no load yet or a collected manager, the map is empty, so asLoaded() rejects every
        // candidate, tagged() finds nothing and only modest meals can remain.
        RecipeManager manager = server.get();
        Map<ResourceLocation, RecipeHolder<?>> recipes =
                manager == null ? Map.of() : ((RecipeManagerAccessor) manager).handson$byName();
        // Refreshed here because current() is evaluated before choose() runs, and choose() relies
        // on isCutIntoFood() reading these recipes.
        cutting = recipes.values().stream()
                .map(RecipeHolder::value)
                .filter(CuttingBoardRecipe.class::isInstance)
                .map(CuttingBoardRecipe.class::cast)
                .toList();
        List<Assembly> from = new ArrayList<>();
        // Each candidate is rechecked against the recipe now loaded under its id, so a recipe
        // replaced since load() is read again or dropped.
        for (Assembly candidate : candidates) {
            try {
                asLoaded(Optional.of(candidate), recipes.get(candidate.id()), serverRegistries)
                        .ifPresent(from::add);
            } catch (RuntimeException broken) {
                // One bad recipe is logged and skipped, so the others are still offered.
                HandsOnDelight.LOGGER.warn("Could not read the recipe {} for the cutting board", candidate.id(), broken);
            }
        }
        // Tagged recipes come after the candidates, so in choose() and in the book they follow the
        // collected dishes.
        from.addAll(tagged(recipes.values()));
        return from;
    }

    /** Drops the chosen dishes, so that they are chosen again with the new tags. */
    public static void tagsChanged() {
        // Only clears the cache; the next query rebuilds it against the current tags, since
        // ASSEMBLED, NOT_ASSEMBLED and WORKSHOP all steer choose().
        synchronized (AssemblyRecipes.class) {
            chosen = null;
        }
    }

    /** Keeps the modest meals and the dishes among the given recipes. */
    private static Chosen choose(List<Assembly> from) {
        // Modest meals come first: one shared book entry is added only when at least one meal
        // exists, and its recipe id is recorded so isMadeOnTheBoard() reports it.
        List<Assembly> all = new ArrayList<>();
        ListTag book = new ListTag();
        Set<ResourceLocation> ids = new HashSet<>();
        List<ResourceLocation> mealIngredients = ModestMeals.ingredients();
        List<Assembly> meals = ModestMeals.dishes(mealIngredients);
        if (!meals.isEmpty()) {
            book.add(ModestMeals.entry(mealIngredients));
            ModestMeals.recipeId().ifPresent(ids::add);
        }
        for (Assembly meal : meals) {
            // Meals are excluded only by NOT_ASSEMBLED; they skip the workshop and food tests that
            // other recipes face.
            if (!meal.result().is(NOT_ASSEMBLED)) keep(meal, all, book);
        }
        for (Assembly assembly : from) {
            ItemStack result = assembly.result();
            // ASSEMBLED always admits and NOT_ASSEMBLED otherwise excludes; untagged recipes need
            // no workshop-only ingredient plus a food result, a whole food block, a result that
            // cuts into food or a drink made with food. A salad with a FOOD result from a bowl and
            // carrots is taken, and a recipe with a knife-only ingredient is not.
            boolean taken = result.is(ASSEMBLED)
                    || (!result.is(NOT_ASSEMBLED)
                            && !usesWorkshop(assembly.ingredients())
                            && (isDishResult(result) || isCutIntoFood(result) || isDrinkOfFood(assembly)));
            if (taken) keep(assembly, all, book);
        }
        // Ids are gathered from every kept dish, meals included.
        all.forEach(assembly -> ids.add(assembly.id()));
        // The list and ids are immutable copies; the book ListTag itself is returned as is by
        // book().
        return new Chosen(List.copyOf(all), Set.copyOf(ids), book);
    }

    /**
     * Each entry holds the id and the recipe JSON as strings under "id" and "json", which read()
     * parses back in the same order.
     */
    private static void keep(Assembly assembly, List<Assembly> all, ListTag book) {
        all.add(assembly);
        CompoundTag entry = new CompoundTag();
        entry.putString("id", assembly.id().toString());
        entry.putString("json", assembly.json().toString());
        book.add(entry);
    }

    /**
     * A food component, a block item of a feast, pie or cake block, or an item that such a block
     * reports as its item all make a dish result.
     */
    public static boolean isDishResult(ItemStack result) {
        if (result.has(DataComponents.FOOD)) return true;
        if (result.getItem() instanceof BlockItem item && isWholeFood(item.getBlock())) return true;
        // items of whole food blocks that are not block items themselves
        Set<Item> placed = wholeFoodItems;
        // Built once from the block registry on first use and never reset; two threads racing here
        // both build the same set and the last write stays.
        if (placed == null) {
            placed = BuiltInRegistries.BLOCK.stream()
                    .filter(AssemblyRecipes::isWholeFood)
                    .map(Block::asItem)
                    .collect(Collectors.toSet());
            wholeFoodItems = placed;
        }
        return placed.contains(result.getItem());
    }

    /** The cutting board recipes of the server's recipe manager. */
    private static volatile List<CuttingBoardRecipe> cutting = List.of();

    /** Whether the result can be cut into food on the cutting board. */
    public static boolean isCutIntoFood(ItemStack result) {
        // Only the first ingredient of each cutting board recipe is tested against the result; any
        // matching recipe that yields at least one food item is enough. Before any load the list
        // is empty, so the answer is false.
        for (CuttingBoardRecipe recipe : cutting) {
            if (recipe.getIngredients().isEmpty()
                    || !recipe.getIngredients().get(0).test(result)) {
                continue;
            }
            boolean edible = recipe.getResults().stream().anyMatch(item -> item.has(DataComponents.FOOD));
            if (edible) return true;
        }
        return false;
    }

    /** Whether an ingredient only accepts workshop items. */
    public static boolean usesWorkshop(List<Ingredient> ingredients) {
        // An ingredient with no items never counts; one ingredient whose items are all tagged
        // WORKSHOP rejects the recipe, even if the others are food.
        return ingredients.stream()
                .anyMatch(ingredient -> ingredient.getItems().length > 0
                        && Arrays.stream(ingredient.getItems()).allMatch(item -> item.is(WORKSHOP)));
    }

    /** Whether the result is a drink made with food. */
    private static boolean isDrinkOfFood(Assembly assembly) {
        // Needs the DRINK use animation and at least one ingredient with a food item among its
        // choices.
        return assembly.result().getUseAnimation() == UseAnim.DRINK
                && assembly.ingredients().stream()
                        .anyMatch(ingredient -> Arrays.stream(ingredient.getItems())
                                .anyMatch(item -> item.has(DataComponents.FOOD)));
    }

    /**
     * Whole foods are recognised only by these three block classes and their subclasses.
     */
    private static boolean isWholeFood(Block block) {
        return block instanceof FeastBlock
                || block instanceof PieBlock
                || block instanceof CakeBlock;
    }

    /** Reads the book sent by the server on the client. */
    public static List<Assembly> read(ListTag list) {
        // Built from the built-in registries alone, so entries that refer to other registry
        // content may fail to parse and are logged.
        HolderLookup.Provider registries =
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        List<Assembly> read = new ArrayList<>();
        // The first pass stops at the first modest meal entry; without one, any stays null and
        // parse() uses each JSON unexpanded.
        JsonArray any = null;
        // the modest meal entry gives the choices for its recipes
        for (int i = 0; i < list.size() && any == null; i++) {
            List<ResourceLocation> items = ModestMeals.read(list.getCompound(i));
            any = items == null ? null : ModestMeals.choices(items);
        }
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // The meal entry only supplies choices and is not itself a dish.
            if (ModestMeals.read(entry) != null) continue; // the modest meal entry itself
            // A malformed id gives null: the JSON is still parsed, but the entry is skipped and
            // logged under a null id.
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
            try {
                JsonObject json = JsonParser.parseString(entry.getString("json"))
                        .getAsJsonObject();
                if (id != null) parse(id, json, any, registries).ifPresent(read::add);
            } catch (RuntimeException broken) {
                HandsOnDelight.LOGGER.warn("Could not read the board's recipe {}", id, broken);
            }
        }
        // Dishes come out in book order, with unreadable entries left out.
        return read;
    }

    /** Collects the JSON of the Farmer's Delight and add-on crafting recipes the board may lay. */
    public static void collect(Map<ResourceLocation, JsonElement> json, Map<ResourceLocation, JsonObject> found) {
        // Elements that are not objects are ignored, and the namespace and shape checks run in
        // candidate(); found receives the possibly rewritten JSON (the dough recipe), replacing
        // any earlier entry with that id.
        json.forEach((id, element) -> {
            try {
                if (element.isJsonObject()) candidate(id, element.getAsJsonObject()).ifPresent(recipe -> found.put(id, recipe));
            } catch (RuntimeException broken) {
                HandsOnDelight.LOGGER.warn("Could not read the recipe {} for the cutting board", id, broken);
            }
        });
    }

    /** Reads the collected recipes against the loaded ones and keeps the server's state. */
    public static void load(
            Map<ResourceLocation, JsonObject> taken,
            RecipeManager manager,
            HolderLookup.Provider registries,
            ResourceManager resources) {
        // All lookups below use this id map of the given manager.
        Map<ResourceLocation, RecipeHolder<?>> loaded =
                ((RecipeManagerAccessor) manager).handson$byName();
        List<Assembly> read = new ArrayList<>();
        // Refreshed before the state below is published, so isCutIntoFood() sees this manager's
        // cutting board recipes.
        cutting = loaded.values().stream()
                .map(RecipeHolder::value)
                .filter(CuttingBoardRecipe.class::isInstance)
                .map(CuttingBoardRecipe.class::cast)
                .toList();
        taken.forEach((id, json) -> {
            RecipeHolder<?> holder = loaded.get(id);
            // Collected JSON the game did not load (for example a recipe whose conditions failed)
            // is skipped.
            if (holder == null) return; // not loaded by the game
            try {
                // Parsed without meal choices, then compared with the loaded recipe by asLoaded()
                // and read again from it if they differ.
                asLoaded(parse(id, json, null, registries), holder, registries).ifPresent(read::add);
            } catch (RuntimeException broken) {
                HandsOnDelight.LOGGER.error("Could not read the recipe {} for the cutting board", id, broken);
            }
        });
        // The published state follows: candidates, collected ids, manager, registries and the
        // modest meals are set before chosen is cleared last, so the next query rebuilds against
        // all of them.
        candidates = List.copyOf(read);
        // All collected ids are recorded, even those that failed to parse, so tagged() never takes
        // them up a second time.
        collected = Set.copyOf(taken.keySet());
        server = new WeakReference<>(manager);
        serverRegistries = registries;
        ModestMeals.load(resources, loaded);
        synchronized (AssemblyRecipes.class) {
            chosen = null;
        }
        // Counts candidates, not the dishes that choose() later keeps.
        HandsOnDelight.LOGGER.info(
                "{} crafting recipes of Farmer's Delight may be put together on the cutting board", read.size());
    }

    /** The shaped and shapeless recipes not collected whose result is tagged as assembled. */
    private static List<Assembly> tagged(Collection<RecipeHolder<?>> recipes) {
        List<Assembly> found = new ArrayList<>();
        HolderLookup.Provider registries = serverRegistries;
        // Only Shaped and Shapeless recipes (or subclasses) not already collected and with an
        // ASSEMBLED result are read here.
        for (RecipeHolder<?> holder : recipes) {
            boolean plain =
                    holder.value() instanceof ShapedRecipe || holder.value() instanceof ShapelessRecipe;
            boolean recorded = collected.contains(holder.id());
            if (plain && !recorded && holder.value().getResultItem(registries).is(ASSEMBLED)) {
                try {
                    fromCraft(holder, registries)
                            .ifPresentOrElse(found::add, () -> HandsOnDelight.LOGGER.warn(
                                    "The recipe {} is tagged for the cutting board, but the board cannot lay it: it needs two to nine ingredients of more than one kind and a result without components of its own",
                                    holder.id()));
                } catch (RuntimeException broken) {
                    HandsOnDelight.LOGGER.warn("Could not read the recipe {} for the cutting board", holder.id(), broken);
                }
            }
        }
        return found;
    }

    /** Reads a loaded recipe by writing it back to JSON; results with components are left out. */
    public static Optional<Assembly> fromCraft(RecipeHolder<?> holder, HolderLookup.Provider registries) {
        // Any component patch on the result, such as a custom name, rejects the recipe, so only
        // plain item results are rebuilt from JSON.
        if (!holder.value().getResultItem(registries).getComponentsPatch().isEmpty()) return Optional.empty();
        // Encodes the live recipe with registry-aware ops; failure throws JsonParseException,
        // which the callers catch and log.
        JsonElement json = Recipe.CODEC
                .encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), holder.value())
                .getOrThrow(JsonParseException::new);
        // The written JSON goes through plain() for ingredient count and result checks, then
        // parse(), and madeBy() swaps in the live recipe object so that later identity checks in
        // asLoaded() match it.
        return json.isJsonObject()
                ? plain(json.getAsJsonObject()).flatMap(recipe -> parse(holder.id(), recipe, null, registries))
                        .map(dish -> holder.value() instanceof CraftingRecipe crafting
                                ? dish.madeBy(crafting)
                                : dish)
                : Optional.empty();
    }

    /**
     * The read dish with the loaded recipe; if the loaded recipe differs from the read one, the
     * loaded recipe is read anew.
     */
    private static Optional<Assembly> asLoaded(
            Optional<Assembly> read, RecipeHolder<?> live, HolderLookup.Provider registries) {
        // Empty when parsing gave nothing, when the id is not loaded, or when the loaded recipe is
        // not a crafting recipe.
        if (read.isEmpty() || live == null || !(live.value() instanceof CraftingRecipe crafting)) {
            return Optional.empty();
        }
        Assembly dish = read.get();
        // The same object or an equal one keeps the parsed dish with the live recipe; another
        // recipe loaded under the same id is read again from its live form.
        return dish.recipe() != crafting && !sameAsFarAsKnown(dish.recipe(), crafting, registries)
                ? readAnew(live, registries)
                : Optional.of(dish.madeBy(crafting));
    }

    /** Reads a loaded shaped or shapeless recipe. */
    private static Optional<Assembly> readAnew(RecipeHolder<?> recipe, HolderLookup.Provider registries) {
        // Other crafting classes cannot be re-read from their encoded form here, so they are
        // dropped.
        return !(recipe.value() instanceof ShapedRecipe) && !(recipe.value() instanceof ShapelessRecipe)
                ? Optional.empty()
                : fromCraft(recipe, registries);
    }

    /** Whether two recipes are the same; if they cannot be written, whether they are of one class. */
    private static boolean sameAsFarAsKnown(CraftingRecipe read, CraftingRecipe loaded, HolderLookup.Provider registries) {
        // If either recipe cannot be encoded, matching classes are taken as enough to keep the
        // parsed dish.
        try {
            return same(read, loaded, registries);
        } catch (RuntimeException unwritten) {
            return read.getClass() == loaded.getClass();
        }
    }

    /**
     * Equal means: same class, same result item and components, same count and the same encoded
     * ingredients in the same order, so a shapeless recipe with reordered ingredients counts as
     * different and is read again.
     */
    private static boolean same(CraftingRecipe read, CraftingRecipe loaded, HolderLookup.Provider registries) {
        ItemStack result = read.getResultItem(registries);
        ItemStack other = loaded.getResultItem(registries);
        DynamicOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        return read.getClass() == loaded.getClass()
                && ItemStack.isSameItemSameComponents(result, other)
                && result.getCount() == other.getCount()
                && written(read.getIngredients(), ops).equals(written(loaded.getIngredients(), ops));
    }

    /** The ingredients as written by their codec. */
    private static List<JsonElement> written(List<Ingredient> ingredients, DynamicOps<JsonElement> ops) {
        // Each ingredient is encoded separately; the first failure throws, and sameAsFarAsKnown()
        // catches it.
        return ingredients.stream()
                .map(ingredient -> Ingredient.CODEC
                        .encodeStart(ops, ingredient)
                        .getOrThrow(JsonParseException::new))
                .toList();
    }

    /** A recipe of Farmer's Delight or one of its add-ons that the board may lay. */
    private static Optional<JsonObject> candidate(ResourceLocation id, JsonObject json) {
        // Only the farmersdelight namespace or a namespace that Platform reports as an add-on
        // passes; all other JSON is ignored.
        if (!id.getNamespace().equals("farmersdelight")
                && !Platform.INSTANCE.isFarmersDelightAddon(id.getNamespace())) {
            return Optional.empty();
        }
        return plain(json);
    }

    /**
     * The recipe, if it has two to nine ingredients of more than one kind and a known result item.
     * The dough recipe is turned into wheat and a water bucket making wheat dough.
     */
    private static Optional<JsonObject> plain(JsonObject json) {
        // The dough type is rewritten on a deep copy, so the map passed to collect() keeps the
        // original JSON, and the type stays dough so that laysLikeACraftingTable() still accepts
        // it.
        String type = string(json, "type");
        JsonObject recipe = json;
        if (DOUGH.equals(type)) {
            recipe = json.deepCopy();
            JsonArray ingredients = new JsonArray();
            ingredients.add(item("minecraft:wheat"));
            ingredients.add(item("minecraft:water_bucket"));
            recipe.add("ingredients", ingredients);
            JsonObject result = new JsonObject();
            result.addProperty("id", FarmersDelightContent.id("wheat_dough").toString());
            recipe.add("result", result);
        }
        // Two to nine ingredients are required, and all-identical ones reject the recipe: nine of
        // one item fails, while one wheat and one water bucket pass.
        List<JsonElement> named = named(recipe);
        if (named == null
                || named.size() < 2
                || named.size() > GRID * GRID
                || named.stream().allMatch(named.get(0)::equals)) {
            return Optional.empty();
        }
        // The result may be an object with "id" or "item", or a plain string id; it must parse and
        // exist in the item registry.
        JsonElement result = recipe.get("result");
        String name = result == null
                ? null
                : result.isJsonObject()
                        ? resultName(result.getAsJsonObject())
                        : result.isJsonPrimitive() ? result.getAsString() : null;
        ResourceLocation item = name == null ? null : ResourceLocation.tryParse(name);
        return item != null && BuiltInRegistries.ITEM.containsKey(item) ? Optional.of(recipe) : Optional.empty();
    }

    /** The result's item id, under "id" or else "item". */
    private static String resultName(JsonObject result) {
        // "id" is tried first, and "item" only when "id" is absent or not a primitive.
        String id = string(result, "id");
        return id != null ? id : string(result, "item");
    }

    /**
     * Parses a recipe's JSON into a dish, with its ingredients placed in the crafting grid and its
     * base chosen by the names of the ingredients. With {@code any}, the JSON is first expanded
     * with the modest meal choices.
     */
    static Optional<Assembly> parse(ResourceLocation id, JsonObject json, JsonArray any, HolderLookup.Provider registries) {
        // Decoding uses the given registries, and an invalid recipe throws JsonParseException for
        // the caller to log.
        DynamicOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        JsonObject full = any == null ? json : ModestMeals.expand(json, any).getAsJsonObject();
        Recipe<?> recipe = Recipe.CODEC.parse(ops, full).getOrThrow(JsonParseException::new);
        // Ingredient counts come from the expanded JSON, while base words are matched against the
        // JSON as written, so meal choices do not change the base.
        List<JsonElement> named = named(full);
        List<JsonElement> written = named(json);
        // Rejects non-crafting recipes, JSON without readable ingredients, and layouts other than
        // shaped, shapeless or dough.
        if (!(recipe instanceof CraftingRecipe crafting)
                || named == null
                || written == null
                || named.isEmpty()
                || !laysLikeACraftingTable(full, crafting)) {
            return Optional.empty();
        }
        List<Ingredient> ingredients = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        // Empty pattern cells are skipped, so ingredients and slots stay aligned index by index.
        if (crafting instanceof ShapedRecipe shaped) {
            // non-empty cells of the pattern, with their slots in the 3x3 grid
            List<Ingredient> all = shaped.getIngredients();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).isEmpty()) continue;
                ingredients.add(all.get(i));
                // Maps a cell of the pattern into the 3x3 grid: with width 2, cell 3 is row 1,
                // column 1, so slot 1 * 3 + 1 = 4.
                slots.add(i / shaped.getWidth() * GRID + i % shaped.getWidth());
            }
        } else if (!crafting.getIngredients().isEmpty()) {
            // Shapeless ingredients keep the recipe's order, and their slots are filled in as 0,
            // 1, 2 and so on.
            ingredients.addAll(crafting.getIngredients());
        } else {
            // When the recipe reports no ingredients, they are decoded one by one from the JSON
            // instead.
            named.forEach(ingredient -> ingredients.add(Ingredient.CODEC
                    .parse(ops, ingredient)
                    .getOrThrow(JsonParseException::new)));
        }
        while (slots.size() < ingredients.size()) slots.add(slots.size());
        // The counts must match so that the base index, found in the JSON, points at the right
        // ingredient.
        if (ingredients.size() != named.size() || ingredients.size() > GRID * GRID) {
            return Optional.empty();
        }
        ItemStack result = crafting.getResultItem(registries);
        // When the recipe reports no result, the JSON's result object is decoded instead; still
        // empty rejects the recipe.
        if (result.isEmpty() && json.has("result") && json.get("result").isJsonObject()) {
            result = ItemStack.CODEC
                    .parse(ops, json.get("result"))
                    .result()
                    .orElse(ItemStack.EMPTY);
        }
        if (result.isEmpty()) return Optional.empty();
        // the first kind of base named by an ingredient, else the first ingredient
        int base = 0;
        // Without a named base, the first ingredient is the base and the kind is FIRST.
        Base kind = Base.FIRST;
        scan:
        for (Base candidate : Base.values()) {
            // Kind order is outermost, then words, then ingredients, so the earliest kind wins
            // even when a later one appears first: [carrot, bread, bowl] gives BOWL at index 2.
            for (String word : candidate.words) {
                for (int i = 0; i < written.size(); i++) {
                    if (names(written.get(i), word)) {
                        base = i;
                        kind = candidate;
                        break scan;
                    }
                }
            }
        }
        // Ingredients are frozen and the result copied, while the JSON kept is the unexpanded one,
        // which keep() writes to the book.
        return Optional.of(new Assembly(
                id,
                crafting,
                List.copyOf(ingredients),
                slots.stream().mapToInt(Integer::intValue).toArray(),
                base,
                kind,
                result.copy(),
                json));
    }

    /** Whether the recipe is laid out like one of a crafting table. */
    private static boolean laysLikeACraftingTable(JsonObject json, CraftingRecipe crafting) {
        // The JSON type or the decoded class is each enough on its own.
        String type = string(json, "type");
        return SHAPELESS.equals(type)
                || SHAPED.equals(type)
                || DOUGH.equals(type)
                || crafting instanceof ShapedRecipe
                || crafting instanceof ShapelessRecipe;
    }

    /**
     * The ingredients of the recipe's JSON: its "ingredients", or its "pattern" read row by row
     * through its "key"; null if there are none or a symbol has no key.
     */
    private static List<JsonElement> named(JsonObject recipe) {
        // An "ingredients" array takes precedence over "pattern" and "key".
        List<JsonElement> named = new ArrayList<>();
        if (recipe.has("ingredients") && recipe.get("ingredients").isJsonArray()) {
            recipe.getAsJsonArray("ingredients").forEach(named::add);
            return named;
        }
        if (!recipe.has("pattern") || !recipe.get("pattern").isJsonArray()
                || !recipe.has("key")
                || !recipe.get("key").isJsonObject()) {
            return null;
        }
        JsonObject key = recipe.getAsJsonObject("key");
        // Rows are read character by character with spaces skipped: pattern ["AB", " A"] gives [A,
        // B, A]; a row that is not a string throws, which callers catch.
        for (JsonElement row : recipe.getAsJsonArray("pattern")) {
            for (char symbol : row.getAsString().toCharArray()) {
                if (symbol == ' ') continue;
                JsonElement ingredient = key.get(String.valueOf(symbol));
                // A symbol missing from the key makes the whole recipe unreadable, not just that
                // cell.
                if (ingredient == null) return null;
                named.add(ingredient);
            }
        }
        return named;
    }

    /**
     * Builds the {"item": id} ingredient used in the rewritten dough recipe.
     */
    private static JsonObject item(String id) {
        JsonObject item = new JsonObject();
        item.addProperty("item", id);
        return item;
    }

    /** Whether the ingredient's item or tag path contains the word. */
    private static boolean names(JsonElement ingredient, String word) {
        // Alternatives in an array are searched recursively; any one naming the word is enough.
        if (ingredient.isJsonArray()) {
            for (JsonElement choice : ingredient.getAsJsonArray()) {
                if (names(choice, word)) return true;
            }
            return false;
        }
        if (!ingredient.isJsonObject()) return false;
        JsonObject object = ingredient.getAsJsonObject();
        // "item" is preferred over "tag", so {"tag": "c:foods/bread"} is checked by its path
        // "foods/bread", which contains "bread".
        String name = object.has("item") ? string(object, "item") : string(object, "tag");
        ResourceLocation id = name == null ? null : ResourceLocation.tryParse(name);
        return id != null && id.getPath().contains(word);
    }

    private static String string(JsonObject json, String key) {
        // Missing keys and non-primitive values give null instead of throwing.
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** Whether the item is the result of a dish. */
    public static boolean isDish(Item item) {
        // A linear scan over the chosen dishes, so the first call may also build them.
        return all().stream().anyMatch(dish -> dish.result().is(item));
    }

    /** Whether the item is the base of a dish. */
    public static boolean isBase(ItemStack item) {
        for (Assembly assembly : all()) {
            // Only the base ingredient is tested, since the base must be the first layer laid.
            if (assembly.ingredients().get(assembly.base()).test(item)) return true;
        }
        return false;
    }

    /** Whether the layers are a start of some dish. */
    public static boolean fits(List<ItemStack> layers) {
        for (Assembly assembly : all()) {
            // Any dish that can take all current layers, even a partial set, makes them fit.
            if (assign(assembly, layers, false) != null) return true;
        }
        return false;
    }

    /** Whether more layers can be put on these for some dish. */
    public static boolean canGrow(List<ItemStack> layers) {
        for (Assembly assembly : all()) {
            // Strictly more ingredients than layers are needed, so a finished stack cannot grow
            // for that dish.
            if (assembly.ingredients().size() > layers.size() && assign(assembly, layers, false) != null) return true;
        }
        return false;
    }

    /** The dish whose ingredients are exactly the layers. */
    public static Optional<Assembly> complete(List<ItemStack> layers) {
        for (Assembly assembly : all()) {
            // The first dish in all() order wins, so modest meals take precedence over other
            // recipes with the same layers.
            if (assign(assembly, layers, true) != null) return Optional.of(assembly);
        }
        return Optional.empty();
    }

    /**
     * Matches each layer to an ingredient of the dish, the first layer to the base.
     *
     * @return the index of the ingredient for each layer, or null if the layers do not match
     *         (with {@code all}, if they are not all of the ingredients)
     */
    public static int[] assign(Assembly assembly, List<ItemStack> layers, boolean all) {
        List<Ingredient> ingredients = assembly.ingredients();
        // No layers, more layers than ingredients, or in complete mode any other count gives null.
        if (layers.isEmpty() || layers.size() > ingredients.size() || (all && layers.size() != ingredients.size())) {
            return null;
        }
        // The first layer must match the base ingredient, which is reserved before the search.
        if (!ingredients.get(assembly.base()).test(layers.get(0))) return null;
        int[] taken = new int[layers.size()];
        taken[0] = assembly.base();
        boolean[] used = new boolean[ingredients.size()];
        used[assembly.base()] = true;
        return assign(ingredients, layers, 1, used, taken) ? taken : null;
    }

    /** Backtracking search giving each remaining layer an unused ingredient. */
    private static boolean assign(List<Ingredient> ingredients, List<ItemStack> layers, int next, boolean[] used, int[] taken) {
        // Each layer tries the unused ingredients in order and undoes a choice when later layers
        // fail. With ingredients [bread, any meat, beef] and layers [bread, beef, pork], beef
        // first takes "any meat", pork then fails on beef, so beef moves to index 2 and pork takes
        // index 1, giving [0, 2, 1]. At most nine ingredients keep the search small.
        if (next == layers.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(layers.get(next))) continue;
            used[i] = true;
            taken[next] = i;
            if (assign(ingredients, layers, next + 1, used, taken)) return true;
            used[i] = false;
        }
        return false;
    }
}

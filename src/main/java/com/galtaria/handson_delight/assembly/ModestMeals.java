/*
 * Builds cutting-board assemblies from Modest Meals data, in two stages that share the two
 * volatile fields below. load must run first: it keeps the first crafting recipe made by the meal
 * serializer, reads the crafting-table meal types, and replaces both fields at the end; until a
 * recipe and at least one type are present, recipeId, dishes and ingredients all return empty.
 * dishes unpacks each type into a Meal record, writes its recipes as vanilla crafting json holding
 * ANY markers, and hands them to AssemblyRecipes.parse with the ingredient choices that replace
 * those markers. entry and read store and restore, as NBT, the item ids a cooked meal was made of.
 */
package com.galtaria.handson_delight.assembly;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galtaria.handson_delight.HandsOnDelight;

import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Puts Modest Meals' crafting-table meal types on the cutting board, written again as crafting
 * recipes of their own: one per item override, and one hidden any-ingredient recipe per number of
 * fillings the meal takes.
 *
 * <p>Modest Meals' ingredient lookup is reached by reflection only; when that fails, any food
 * counts as an ingredient.
 */
public final class ModestMeals {
    /** The serializer id of Modest Meals' meal crafting recipe. */
    private static final ResourceLocation SERIALIZER =
            ResourceLocation.fromNamespaceAndPath("modest_meals", "meal_crafting");

    /** The station a meal type must name (or leave out) to be offered on the board. */
    private static final String CRAFTING_TABLE = "crafting_table";

    /** Modest Meals' ingredient lookup, loaded reflectively; see {@link #ingredients()}. */
    private static final String PROFILES =
            "com.evandev.modest_meals.food.ingredient.IngredientProfileManager";

    /** The folder of the meal type files. */
    private static final String TYPES = "modest_meals/meal_types";

    /** The key value a shape uses for a cell any ingredient may fill. */
    private static final String ANY_INGREDIENT = "modest_meals:any_ingredient";

    /** Marker key standing for any meal ingredient; {@link #expand} replaces it with the choices. */
    static final String ANY = "handson_delight:meal_ingredient";

    /** Flag set on the any-ingredient recipes. */
    static final String HIDDEN = "handson_delight:hidden";

    /** The one field of an entry this module owns: the items the meal was cooked of. */
    static final String ITEMS = "meal_ingredients";

    /** Cells in the 3x3 crafting grid. */
    private static final int GRID = 9;

    /**
     * Letters handed to filling cells in reading order, one per cell, so a full grid of nine
     * fillings uses every letter; they are lower-case so they never collide with the upper-case
     * keys of pinned cells.
     */
    private static final String FILLINGS = "abcdefghi";

    /** The Modest Meals recipe found on the last load, or {@code null}. */
    private static volatile RecipeHolder<?> recipe;

    /**
     * The meal types that cook on a crafting table, read from the datapack files; empty when no
     * recipe was found.
     */
    private static volatile List<JsonObject> types = List.of();

    private ModestMeals() {
    }

    /**
     * Keeps only the first matching recipe it finds, because the loop breaks on the first hit;
     * when there is none, the meal type files are not read and the types list becomes empty. A
     * file that fails to open or parse is logged and skipped while the rest still load, and both
     * fields are assigned only after the whole scan, each holding a complete value.
     */
    static void load(ResourceManager resources, Map<ResourceLocation, RecipeHolder<?>> loaded) {
        RecipeHolder<?> found = null;
        for (RecipeHolder<?> holder : loaded.values()) {
            if (holder.value() instanceof CraftingRecipe && SERIALIZER.equals(
                    BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.value().getSerializer()))) {
                found = holder;
                break;
            }
        }
        List<JsonObject> read = new ArrayList<>();
        if (found != null) {
            for (Map.Entry<ResourceLocation, Resource> file : resources.listResources(
                    TYPES, path -> path.getPath().endsWith(".json")).entrySet()) {
                try (Reader reader = file.getValue().openAsReader()) {
                    JsonObject type = JsonParser.parseReader(reader).getAsJsonObject();
                    // A type with no station, or a non-primitive one, falls back to crafting_table
                    // and is kept.
                    if (CRAFTING_TABLE.equals(string(type, "station", CRAFTING_TABLE))) {
                        read.add(type);
                    }
                } catch (Exception broken) {
                    HandsOnDelight.LOGGER.warn(
                            "Could not read Modest Meals' meal type {} for the cutting board", file.getKey(), broken);
                }
            }
        }
        recipe = found;
        types = List.copyOf(read);
    }

    static Optional<ResourceLocation> recipeId() {
        // Reads the volatile field once, so the null check and the id() call see the same holder
        // even if load runs in between.
        RecipeHolder<?> holder = recipe;
        return holder == null || types.isEmpty() ? Optional.empty() : Optional.of(holder.id());
    }

    /**
     * Returns nothing when no recipe is loaded, the recipe is not a crafting recipe, no types were
     * read or no ingredients are given. Otherwise each type gives one recipe per usable item
     * override plus one hidden recipe for each filling count from least to most.
     */
    static List<AssemblyRecipes.Assembly> dishes(List<ResourceLocation> ingredients) {
        RecipeHolder<?> holder = recipe;
        if (holder == null || !(holder.value() instanceof CraftingRecipe crafting)
                || types.isEmpty() || ingredients.isEmpty()) {
            return List.of();
        }
        // Registry lookup built from the built-in registries, passed to every parse call below.
        HolderLookup.Provider registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        // Built once and shared by every recipe, so each ANY marker expands to the same list of
        // ingredient choices.
        JsonArray any = choices(ingredients);
        List<AssemblyRecipes.Assembly> named = new ArrayList<>();
        List<AssemblyRecipes.Assembly> free = new ArrayList<>();
        // A meal type that cannot be translated is skipped and logged, the others still count.
        Set<ResourceLocation> ids = new HashSet<>();
        for (JsonObject type : types) {
            try {
                Meal meal = Meal.of(type);
                if (meal == null) {
                    continue;
                }
                // Overrides whose recipe can't be written come back null and add nothing.
                for (JsonElement element : array(type, "item_overrides")) {
                    JsonObject dish = meal.named(element.getAsJsonObject());
                    if (dish != null) {
                        // Named after the result item.
                        ResourceLocation result = ResourceLocation.parse(
                                string(element.getAsJsonObject(), "result", ""));
                        // For a result of minecraft:bread the path is
                        // modest_meals/minecraft/bread; a second override with the same result
                        // becomes modest_meals/minecraft/bread_2 through unique.
                        add(named, unique(ids, HandsOnDelight.id(
                                "modest_meals/" + result.getNamespace() + "/" + result.getPath())),
                                dish, any, crafting, registries);
                    }
                }
                // With least 1 and most 3 this adds modest_meals/<path>/1, /2 and /3, each taking
                // that many any-ingredient fillings.
                for (int count = meal.least; count <= meal.most; count++) {
                    add(free, unique(ids, HandsOnDelight.id("modest_meals/" + meal.path + "/" + count)),
                            meal.free(count), any, crafting, registries);
                }
            } catch (RuntimeException broken) {
                HandsOnDelight.LOGGER.warn("Could not put Modest Meals' meal type {} on the cutting board",
                        string(type, "id", "?"), broken);
            }
        }
        // Named meals come first, then the any-ingredient ones.
        List<AssemblyRecipes.Assembly> all = new ArrayList<>(named);
        // Appending free after named keeps all override recipes ahead of every any-ingredient
        // recipe, whatever the order of the types.
        all.addAll(free);
        return all;
    }

    /** The items Modest Meals counts as meal ingredients, or every food when it can't be asked. */
    static List<ResourceLocation> ingredients() {
        // Empty under the same condition as recipeId, so no ingredients are offered while no meal
        // recipe is loaded.
        RecipeHolder<?> holder = recipe;
        if (holder == null || types.isEmpty()) {
            return List.of();
        }
        List<ResourceLocation> found = new ArrayList<>();
        try {
            // Loaded through the class loader of the Modest Meals recipe instance, and
            // initialized, before its static isIngredient is called.
            Class<?> profiles = Class.forName(PROFILES, true, holder.value().getClass().getClassLoader());
            Method isIngredient = profiles.getMethod("isIngredient", ItemStack.class);
            for (Item item : BuiltInRegistries.ITEM) {
                // Invoked with a null receiver because the method is static; air is skipped, and
                // each item is tested as a fresh one-item stack.
                if (item != Items.AIR && (boolean) isIngredient.invoke(null, new ItemStack(item))) {
                    found.add(BuiltInRegistries.ITEM.getKey(item));
                }
            }
        } catch (ReflectiveOperationException | LinkageError | ClassCastException missing) {
            HandsOnDelight.LOGGER.warn(
                    "Could not ask Modest Meals for its ingredients; any food goes into its meals on the board",
                    missing);
            // Cleared first, because items found before the failure would otherwise be mixed into
            // the fallback list.
            found.clear();
            // Fall back to every food item.
            for (Item item : BuiltInRegistries.ITEM) {
                // An item counts as food when its default stack carries the food data component.
                if (new ItemStack(item).has(DataComponents.FOOD)) {
                    found.add(BuiltInRegistries.ITEM.getKey(item));
                }
            }
        }
        return found;
    }

    /** An entry recording the items a meal was cooked of. */
    static CompoundTag entry(List<ResourceLocation> ingredients) {
        // Ids are stored as strings in list order, under the one key read expects.
        ListTag items = new ListTag();
        ingredients.forEach(item -> items.add(StringTag.valueOf(item.toString())));
        CompoundTag entry = new CompoundTag();
        entry.put(ITEMS, items);
        return entry;
    }

    /**
     * The items stored by {@link #entry}, or {@code null} when the entry has no such list. Ids
     * that are no longer items are dropped.
     */
    static List<ResourceLocation> read(CompoundTag entry) {
        // 9 is a list tag, 8 a string tag.
        if (!entry.contains(ITEMS, 9)) {
            // Null, rather than an empty list, tells a caller this entry never recorded
            // ingredients, while an empty list means it recorded none.
            return null;
        }
        ListTag items = entry.getList(ITEMS, 8);
        List<ResourceLocation> read = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Malformed ids give null from tryParse and are dropped, as are ids no longer in the
            // item registry.
            ResourceLocation id = ResourceLocation.tryParse(items.getString(i));
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                read.add(id);
            }
        }
        return read;
    }

    /** The given items as ingredient choices, each {@code {"item": ...}}. */
    static JsonArray choices(List<ResourceLocation> items) {
        // One choice per item in the given order; an empty list gives an empty array.
        JsonArray choices = new JsonArray();
        for (ResourceLocation item : items) {
            JsonObject choice = new JsonObject();
            choice.addProperty("item", item.toString());
            choices.add(choice);
        }
        return choices;
    }

    /** A copy of the json with every {@link #ANY} marker object replaced by the given choices. */
    static JsonElement expand(JsonElement json, JsonArray any) {
        // Any object that has the ANY key is replaced as a whole by the choices array itself, not
        // a copy; other objects and arrays are rebuilt member by member, and primitives and nulls
        // come back unchanged.
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (object.has(ANY)) {
                return any;
            }
            JsonObject copy = new JsonObject();
            object.entrySet().forEach(entry -> copy.add(entry.getKey(), expand(entry.getValue(), any)));
            return copy;
        } else if (json.isJsonArray()) {
            JsonArray copy = new JsonArray();
            json.getAsJsonArray().forEach(element -> copy.add(expand(element, any)));
            return copy;
        }
        return json;
    }

    /**
     * A null json, which named can return for an override it can't write, adds nothing, and
     * neither does a recipe that parse rejects. An accepted dish is wrapped again so that its
     * source recipe is the Modest Meals crafting recipe.
     */
    private static void add(List<AssemblyRecipes.Assembly> to, ResourceLocation id, JsonObject json,
                            JsonArray any, CraftingRecipe crafting, HolderLookup.Provider registries) {
        if (json == null) {
            return;
        }
        AssemblyRecipes.parse(id, json, any, registries).ifPresent(dish ->
                to.add(new AssemblyRecipes.Assembly(
                        dish.id(), crafting, dish.ingredients(), dish.slots(), dish.base(),
                        dish.kind(), dish.result(), dish.json())));
    }

    /** The id, suffixed with _2, _3 and so on until it is not taken yet. */
    private static ResourceLocation unique(Set<ResourceLocation> taken, ResourceLocation id) {
        ResourceLocation free = id;
        // Set.add both checks and reserves the id: if example is taken, example_2 is tried next,
        // then example_3, until one is new.
        for (int i = 2; !taken.add(free); i++) {
            free = id.withSuffix("_" + i);
        }
        return free;
    }

    /**
     * One slot's ingredient json from a '|'-separated list of item ids and #tags, or {@code null}
     * when none of them exists.
     */
    private static JsonElement ingredient(String written) {
        // For "minecraft:apple | #minecraft:logs" each part is trimmed, giving one item choice and
        // one tag choice; parts that are malformed, unknown items, or tags that don't exist or are
        // empty are dropped.
        JsonArray choices = new JsonArray();
        for (String choice : written.split("\\|")) {
            String name = choice.trim();
            JsonObject json = new JsonObject();
            if (name.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.tryParse(name.substring(1));
                // Missing or empty tags are left out of the choices.
                if (tag == null || BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, tag))
                        .map(set -> set.size() == 0).orElse(true)) {
                    continue;
                }
                json.addProperty("tag", tag.toString());
            } else {
                ResourceLocation item = ResourceLocation.tryParse(name);
                if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) {
                    continue;
                }
                json.addProperty("item", item.toString());
            }
            choices.add(json);
        }
        // Null when nothing survives, a bare object for a single choice, an array for several.
        return choices.isEmpty() ? null : choices.size() == 1 ? choices.get(0) : choices;
    }

    /**
     * Placeholder for one any-ingredient filling, swapped for the real choices later by expand.
     */
    private static JsonObject marker() {
        JsonObject any = new JsonObject();
        any.addProperty(ANY, true);
        return any;
    }

    /**
     * Result json in the id and count form the crafting recipes here use.
     */
    private static JsonObject result(String item, int count) {
        JsonObject result = new JsonObject();
        result.addProperty("id", item);
        result.addProperty("count", count);
        return result;
    }

    /**
     * A missing or non-array value gives an empty list, so callers can loop without checks.
     */
    private static List<JsonElement> array(JsonObject json, String key) {
        List<JsonElement> list = new ArrayList<>();
        if (json.has(key) && json.get(key).isJsonArray()) {
            json.getAsJsonArray(key).forEach(list::add);
        }
        return list;
    }

    /**
     * A missing or non-primitive value gives the fallback; primitives are read as strings, numbers
     * included.
     */
    private static String string(JsonObject json, String key, String otherwise) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : otherwise;
    }

    /**
     * A missing or non-primitive value gives the fallback; a non-numeric string throws, which
     * dishes catches for the whole type.
     */
    private static int number(JsonObject json, String key, int otherwise) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : otherwise;
    }

    /**
     * Modest Meals' meal type, unpacked into the parts the board needs to write it again as a
     * crafting recipe of its own.
     */
    private record Meal(String path, String item, List<String> pattern, JsonObject key,
                        List<JsonElement> base, int least, int most) {

        /**
         * Returns null for a type without an item, with an id that is malformed, or whose item is
         * not registered; a malformed item string throws instead.
         */
        static Meal of(JsonObject type) {
            String item = string(type, "item", null);
            ResourceLocation id = ResourceLocation.tryParse(string(type, "id", ""));
            if (item == null || id == null || !BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(item))) {
                return null;
            }
            List<String> pattern = new ArrayList<>();
            JsonObject key = new JsonObject();
            List<JsonElement> base = new ArrayList<>();
            int cells;
            // A shape gives a shaped recipe: any-ingredient cells become '#' and are counted, and
            // pinned cells keep their position under a fixed key. Without a shape, the base
            // ingredients fill cells of a shapeless recipe and the rest of the grid is free.
            if (type.has("shape")) {
                JsonObject shape = type.getAsJsonObject("shape");
                JsonObject written = shape.getAsJsonObject("key");
                cells = 0;
                for (JsonElement row : shape.getAsJsonArray("pattern")) {
                    StringBuilder line = new StringBuilder();
                    for (char symbol : row.getAsString().toCharArray()) {
                        // A symbol the key doesn't define leaves the cell empty.
                        String value = symbol == ' ' ? null : string(written, String.valueOf(symbol), null);
                        if (value == null) {
                            line.append(' ');
                        } else if (ANY_INGREDIENT.equals(value)) {
                            line.append('#');
                            cells++;
                        } else {
                            JsonElement pinned = ingredient(value);
                            if (pinned == null) {
                                // One pinned cell with no existing choice makes the whole meal
                                // unusable.
                                return null;
                            }
                            // Pinned cells get upper-case keys so they don't clash with the
                            // lower-case filling letters; a pinned '#' gets 'z' instead, since
                            // '#' marks the filling cells here and no upper-cased symbol gives 'z'.
                            char own = symbol == '#' ? 'z' : Character.toUpperCase(symbol);
                            key.add(String.valueOf(own), pinned);
                            line.append(own);
                        }
                    }
                    pattern.add(line.toString());
                }
            } else {
                for (JsonElement element : array(type, "base")) {
                    JsonElement ingredient = element.getAsJsonObject().get("ingredient");
                    if (ingredient == null) {
                        // A base entry without an ingredient makes the whole meal unusable.
                        return null;
                    }
                    base.add(ingredient);
                }
                // A base of 2 ingredients leaves 7 of the 9 cells for fillings.
                cells = GRID - base.size();
            }
            // No more fillings than the meal has free cells.
            int most = Math.min(cells, number(type, "max_ingredients", cells));
            // With 7 free cells, max_ingredients 10 and min_ingredients 0, most is 7 and least is
            // 1. A shape with no any-ingredient cells gives most 0, so least exceeds most and the
            // meal is dropped.
            int least = Math.max(1, number(type, "min_ingredients", 1));
            return least > most ? null : new Meal(id.getPath(), item, pattern, key, base, least, most);
        }

        /** The hidden recipe of {@code count} any-ingredient fillings, giving the meal's own item. */
        JsonObject free(int count) {
            // count markers with a result of one meal item, flagged hidden.
            List<JsonElement> fillings = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                fillings.add(marker());
            }
            JsonObject json = dish(fillings, result(item, 1));
            json.addProperty(HIDDEN, true);
            return json;
        }

        /** The recipe of an item override, or {@code null} when it can't be written. */
        JsonObject named(JsonObject override) {
            // Overrides with a base of their own are not written. Each listed ingredient must
            // resolve, and there must be at least one and no more than most of them; the result
            // count defaults to 1.
            String result = string(override, "result", null);
            if (result == null || override.has("base")
                    || !BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(result))) {
                return null;
            }
            List<JsonElement> fillings = new ArrayList<>();
            for (JsonElement written : array(override, "ingredients")) {
                JsonElement filling = ingredient(written.getAsString());
                if (filling == null) {
                    return null;
                }
                fillings.add(filling);
            }
            if (fillings.isEmpty() || fillings.size() > most) {
                return null;
            }
            return dish(fillings, result(result, number(override, "count", 1)));
        }

        /**
         * Without a pattern the recipe is shapeless: base ingredients first, then fillings. With a
         * pattern, each '#' in reading order takes the next filling under the next letter; the row
         * "#B#" with two fillings becomes "aBb", the pinned B and the filling b told apart by
         * case.
         */
        private JsonObject dish(List<JsonElement> fillings, JsonObject result) {
            JsonObject json = new JsonObject();
            json.add("result", result);
            if (pattern.isEmpty()) {
                json.addProperty("type", "minecraft:crafting_shapeless");
                JsonArray ingredients = new JsonArray();
                base.forEach(ingredients::add);
                fillings.forEach(ingredients::add);
                json.add("ingredients", ingredients);
                return json;
            }
            json.addProperty("type", "minecraft:crafting_shaped");
            // Copied so that filling letters added for one recipe never leak into the meal's
            // shared key and into later recipes.
            JsonObject keys = key.deepCopy();
            JsonArray rows = new JsonArray();
            int next = 0;
            for (String row : pattern) {
                StringBuilder line = new StringBuilder();
                for (char symbol : row.toCharArray()) {
                    if (symbol == '#') {
                        // Each filling is used once, so the letters stay in step with the fillings
                        // list.
                        if (next < fillings.size()) {
                            char filling = FILLINGS.charAt(next);
                            keys.add(String.valueOf(filling), fillings.get(next));
                            line.append(filling);
                            next++;
                        } else {
                            // Fewer fillings than open cells leave the rest empty.
                            line.append(' ');
                        }
                    } else {
                        line.append(symbol);
                    }
                }
                rows.add(line.toString());
            }
            json.add("pattern", rows);
            json.add("key", keys);
            return json;
        }
    }
}

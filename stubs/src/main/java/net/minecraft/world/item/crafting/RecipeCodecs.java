// Stand-in for the JSON codecs of Minecraft's crafting recipes: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Shaped recipes as {"pattern": rows, "key": {symbol: ingredient}, "result": stack}, shapeless ones
 * as {"ingredients": [...], "result": stack}.
 */
final class RecipeCodecs {
    static final Codec<ShapedRecipe> SHAPED = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ShapedRecipe recipe, DynamicOps<T> ops, T prefix) {
            Map<T, T> key = new LinkedHashMap<>();
            Map<Ingredient, String> symbols = new LinkedHashMap<>();
            List<T> rows = new ArrayList<>();
            for (int y = 0; y < recipe.getHeight(); y++) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < recipe.getWidth(); x++) {
                    Ingredient ingredient = recipe.getIngredients().get(x + y * recipe.getWidth());
                    if (ingredient.isEmpty()) {
                        row.append(' ');
                        continue;
                    }
                    String symbol = symbols.computeIfAbsent(ingredient, any -> String.valueOf((char) ('A' + symbols.size())));
                    key.putIfAbsent(ops.createString(symbol), Ingredient.CODEC.encodeStart(ops, ingredient).getOrThrow());
                    row.append(symbol);
                }
                rows.add(ops.createString(row.toString()));
            }
            return ItemStack.CODEC.encodeStart(ops, recipe.result).map(result -> map(ops,
                    "pattern", ops.createList(rows.stream()), "key", ops.createMap(key), "result", result));
        }

        @Override
        public <T> DataResult<Pair<ShapedRecipe, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                if (map.get("pattern") == null || map.get("key") == null || map.get("result") == null) {
                    return DataResult.error(() -> "A shaped recipe needs a pattern, a key and a result");
                }
                List<String> rows = ops.getStream(map.get("pattern")).getOrThrow().map(row -> ops.getStringValue(row).getOrThrow()).toList();
                MapLike<T> key = ops.getMap(map.get("key")).getOrThrow();
                int width = rows.isEmpty() ? 0 : rows.getFirst().length();
                if (width == 0 || rows.stream().anyMatch(row -> row.length() != width)) return DataResult.error(() -> "Bad pattern " + rows);
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * rows.size(), Ingredient.EMPTY);
                for (int y = 0; y < rows.size(); y++) {
                    for (int x = 0; x < width; x++) {
                        String symbol = String.valueOf(rows.get(y).charAt(x));
                        if (symbol.equals(" ")) continue;
                        if (key.get(symbol) == null) return DataResult.error(() -> "Pattern symbol " + symbol + " has no key");
                        DataResult<Ingredient> ingredient = Ingredient.CODEC.parse(ops, key.get(symbol));
                        if (ingredient.isError()) return DataResult.error(ingredient.error().get().messageSupplier());
                        ingredients.set(x + y * width, ingredient.getOrThrow());
                    }
                }
                return ItemStack.CODEC.parse(ops, map.get("result"))
                        .map(result -> Pair.of(new ShapedRecipe(width, rows.size(), ingredients, result), ops.empty()));
            });
        }
    };

    static final Codec<ShapelessRecipe> SHAPELESS = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ShapelessRecipe recipe, DynamicOps<T> ops, T prefix) {
            List<T> ingredients = recipe.getIngredients().stream().map(ingredient -> Ingredient.CODEC.encodeStart(ops, ingredient).getOrThrow()).toList();
            return ItemStack.CODEC.encodeStart(ops, recipe.result).map(result -> map(ops,
                    "ingredients", ops.createList(ingredients.stream()), "result", result));
        }

        @Override
        public <T> DataResult<Pair<ShapelessRecipe, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                if (map.get("ingredients") == null || map.get("result") == null) return DataResult.error(() -> "A shapeless recipe needs ingredients and a result");
                NonNullList<Ingredient> ingredients = NonNullList.create();
                for (T entry : ops.getStream(map.get("ingredients")).getOrThrow().toList()) {
                    DataResult<Ingredient> ingredient = Ingredient.CODEC.parse(ops, entry);
                    if (ingredient.isError()) return DataResult.error(ingredient.error().get().messageSupplier());
                    ingredients.add(ingredient.getOrThrow());
                }
                return ItemStack.CODEC.parse(ops, map.get("result")).map(result -> Pair.of(new ShapelessRecipe(result, ingredients), ops.empty()));
            });
        }
    };

    private static <T> T map(DynamicOps<T> ops, Object... keysAndValues) {
        Map<T, T> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            @SuppressWarnings("unchecked")
            T value = (T) keysAndValues[i + 1];
            map.put(ops.createString((String) keysAndValues[i]), value);
        }
        return ops.createMap(map);
    }

    private RecipeCodecs() {
    }
}

// Stand-in for Minecraft's ShapedRecipe: only what this project calls.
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

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A pattern of ingredients, matched as given or mirrored, with Ingredient.EMPTY for a gap. */
public class ShapedRecipe implements CraftingRecipe {
    /** JSON form: {"pattern": rows, "key": {symbol: ingredient}, "result": stack}. */
    static final Codec<ShapedRecipe> CODEC = new Codec<>() {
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
                    // Symbols are made up as A, B, C in order of first use, whereas Minecraft
                    // writes back the pattern and key it read.
                    String symbol = symbols.computeIfAbsent(ingredient, any -> String.valueOf((char) ('A' + symbols.size())));
                    key.putIfAbsent(ops.createString(symbol), Ingredient.CODEC.encodeStart(ops, ingredient).getOrThrow());
                    row.append(symbol);
                }
                rows.add(ops.createString(row.toString()));
            }
            return ops.mapBuilder().add("pattern", ops.createList(rows.stream())).add("key", ops.createMap(key))
                    .add("result", ItemStack.CODEC.encodeStart(ops, recipe.result)).build(prefix);
        }

        @Override
        public <T> DataResult<Pair<ShapedRecipe, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                // Minecraft also reads group, category and show_notification, drops blank outer
                // rows and columns, limits the pattern's size and rejects key symbols the pattern
                // never uses. This stub does none of these, so a pattern with blank edges never
                // matches a grid trimmed by CraftingInput.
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

    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    final ItemStack result;

    public ShapedRecipe(int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return input.width() == width && input.height() == height && (matches(input, false) || matches(input, true));
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient wanted = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                if (!wanted.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }
}

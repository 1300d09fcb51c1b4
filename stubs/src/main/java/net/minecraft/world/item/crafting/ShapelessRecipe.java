// Stand-in for Minecraft's ShapelessRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Ingredients in any order: each filled slot must take one ingredient, and each ingredient one slot. */
public class ShapelessRecipe implements CraftingRecipe {
    /** JSON form: {"ingredients": [...], "result": stack}. */
    static final Codec<ShapelessRecipe> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ShapelessRecipe recipe, DynamicOps<T> ops, T prefix) {
            List<T> ingredients = recipe.getIngredients().stream().map(ingredient -> Ingredient.CODEC.encodeStart(ops, ingredient).getOrThrow()).toList();
            return ops.mapBuilder().add("ingredients", ops.createList(ingredients.stream()))
                    .add("result", ItemStack.CODEC.encodeStart(ops, recipe.result)).build(prefix);
        }

        @Override
        public <T> DataResult<Pair<ShapelessRecipe, T>> decode(DynamicOps<T> ops, T input) {
            // Reads only ingredients and result; Minecraft's codec also reads an optional group
            // and category and rejects an empty ingredient list or one of more than nine, which
            // this stub accepts.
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

    final ItemStack result;
    final List<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, NonNullList<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return (NonNullList<Ingredient>) ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> items = input.items().stream().filter(stack -> !stack.isEmpty()).toList();
        return items.size() == ingredients.size() && assign(items, 0, new ArrayList<>(ingredients));
    }

    private static boolean assign(List<ItemStack> items, int at, List<Ingredient> left) {
        if (at == items.size()) return true;
        for (int i = 0; i < left.size(); i++) {
            Ingredient ingredient = left.get(i);
            if (ingredient.test(items.get(at))) {
                left.remove(i);
                if (assign(items, at + 1, left)) return true;
                left.add(i, ingredient);
            }
        }
        return false;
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
        return RecipeSerializer.SHAPELESS_RECIPE;
    }
}

// Stand-in for Minecraft's Recipe: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    /** A recipe's JSON: its serializer's id under "type", and what that serializer writes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Codec<Recipe<?>> CODEC = new Codec<>() {
        @Override
        public <V> DataResult<V> encode(Recipe<?> recipe, DynamicOps<V> ops, V prefix) {
            RecipeSerializer serializer = recipe.getSerializer();
            ResourceLocation type = BuiltInRegistries.RECIPE_SERIALIZER.getKey(serializer);
            if (type == null || serializer.codec() == null) return DataResult.error(() -> "No JSON form for " + recipe);
            DataResult<V> body = serializer.codec().encodeStart(ops, recipe);
            return body.flatMap(fields -> ops.mergeToMap(ops.createMap(Map.of(ops.createString("type"), ops.createString(type.toString()))),
                    ops.getMap(fields).getOrThrow().entries().collect(LinkedHashMap::new, (map, entry) -> map.put(entry.getFirst(), entry.getSecond()), Map::putAll)));
        }

        @Override
        public <V> DataResult<Pair<Recipe<?>, V>> decode(DynamicOps<V> ops, V input) {
            return ops.getMap(input).flatMap(fields -> {
                ResourceLocation type = fields.get("type") == null ? null : ops.getStringValue(fields.get("type")).result().map(ResourceLocation::tryParse).orElse(null);
                RecipeSerializer<?> serializer = type == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.get(type);
                if (serializer == null || serializer.codec() == null) return DataResult.error(() -> "Unknown recipe type " + fields.get("type"));
                return (DataResult) serializer.codec().decode(ops, input);
            });
        }
    };

    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    ItemStack getResultItem(HolderLookup.Provider registries);

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();

    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> left = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) left.set(i, input.getItem(i).getCraftingRemainingItem());
        return left;
    }
}

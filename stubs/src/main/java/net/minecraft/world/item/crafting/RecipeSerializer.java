// Stand-in for Minecraft's RecipeSerializer: only what this project calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface RecipeSerializer<T extends Recipe<?>> {
    /**
     * On the wire, Minecraft's shaped recipe also carries its group, book category and
     * notification flag, but this stub sends only size, ingredients and result.
     */
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe.CODEC, StreamCodec.of(
            (buffer, recipe) -> {
                buffer.writeVarInt(recipe.getWidth());
                buffer.writeVarInt(recipe.getHeight());
                writeIngredients(buffer, recipe.getIngredients());
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, recipe.result);
            },
            buffer -> new ShapedRecipe(buffer.readVarInt(), buffer.readVarInt(), readIngredients(buffer),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer))));
    /**
     * Minecraft also sends the group and book category ahead of the result.
     */
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe.CODEC, StreamCodec.of(
            (buffer, recipe) -> {
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, recipe.result);
                writeIngredients(buffer, recipe.getIngredients());
            },
            buffer -> new ShapelessRecipe(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), readIngredients(buffer))));
    RecipeSerializer<CampfireCookingRecipe> CAMPFIRE_COOKING_RECIPE = register("campfire_cooking", AbstractCookingRecipe.codec(CampfireCookingRecipe::new), cooking(CampfireCookingRecipe::new));
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting", AbstractCookingRecipe.codec(SmeltingRecipe::new), cooking(SmeltingRecipe::new));

    /** The recipe's JSON form without its "type", or null for a kind this world reads from no JSON. */
    Codec<T> codec();

    StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();

    static <T extends Recipe<?>> RecipeSerializer<T> register(String name, Codec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> stream) {
        return register(ResourceLocation.withDefaultNamespace(name), codec, stream);
    }

    static <T extends Recipe<?>> RecipeSerializer<T> register(ResourceLocation id, Codec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> stream) {
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, id, new RecipeSerializer<T>() {
            @Override
            public Codec<T> codec() {
                return codec;
            }

            @Override
            public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() {
                return stream;
            }
        });
    }

    /** A cooking recipe on the wire: its ingredient, result and cooking time. */
    static <T extends AbstractCookingRecipe> StreamCodec<RegistryFriendlyByteBuf, T> cooking(AbstractCookingRecipe.Factory<T> factory) {
        // Minecraft also sends the group, book category and experience.
        return StreamCodec.of(
                (buffer, recipe) -> {
                    Ingredient.CONTENTS_STREAM_CODEC.encode(buffer, recipe.ingredient);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, recipe.result);
                    buffer.writeVarInt(recipe.cookingTime);
                },
                buffer -> factory.create(Ingredient.CONTENTS_STREAM_CODEC.decode(buffer),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), buffer.readVarInt()));
    }

    static void writeIngredients(RegistryFriendlyByteBuf buffer, NonNullList<Ingredient> ingredients) {
        buffer.writeVarInt(ingredients.size());
        ingredients.forEach(ingredient -> Ingredient.CONTENTS_STREAM_CODEC.encode(buffer, ingredient));
    }

    static NonNullList<Ingredient> readIngredients(RegistryFriendlyByteBuf buffer) {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        for (int i = buffer.readVarInt(); i > 0; i--) ingredients.add(Ingredient.CONTENTS_STREAM_CODEC.decode(buffer));
        return ingredients;
    }
}

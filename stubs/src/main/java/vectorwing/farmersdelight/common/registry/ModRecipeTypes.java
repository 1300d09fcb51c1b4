// Stand-in for Farmer's Delight's ModRecipeTypes: only what this project calls.
package vectorwing.farmersdelight.common.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

import vectorwing.farmersdelight.client.recipebook.CookingPotRecipeBookTab;
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

public final class ModRecipeTypes {
    public static final Supplier<RecipeType<CookingPotRecipe>> COOKING = type("cooking");
    public static final Supplier<RecipeType<CuttingBoardRecipe>> CUTTING = type("cutting");
    public static final Supplier<RecipeSerializer<CookingPotRecipe>> COOKING_SERIALIZER = serializer("cooking", StreamCodec.of(
            (buffer, recipe) -> {
                buffer.writeUtf(recipe.getGroup());
                buffer.writeVarInt(recipe.getRecipeBookTab() == null ? -1 : recipe.getRecipeBookTab().ordinal());
                RecipeSerializer.writeIngredients(buffer, recipe.getIngredients());
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, recipe.getResultItem(buffer.registryAccess()));
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, recipe.getOutputContainer());
                buffer.writeFloat(recipe.getExperience());
                buffer.writeVarInt(recipe.getCookTime());
            },
            buffer -> {
                String group = buffer.readUtf();
                int tab = buffer.readVarInt();
                return new CookingPotRecipe(group, tab < 0 ? null : CookingPotRecipeBookTab.values()[tab],
                        RecipeSerializer.readIngredients(buffer), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), buffer.readFloat(), buffer.readVarInt());
            }));
    public static final Supplier<RecipeSerializer<CuttingBoardRecipe>> CUTTING_SERIALIZER = serializer("cutting", StreamCodec.of(
            (buffer, recipe) -> {
                Ingredient.CONTENTS_STREAM_CODEC.encode(buffer, recipe.getIngredients().getFirst());
                Ingredient.CONTENTS_STREAM_CODEC.encode(buffer, recipe.getTool());
                buffer.writeVarInt(recipe.getResults().size());
                recipe.getResults().forEach(result -> ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, result));
            },
            buffer -> {
                Ingredient input = Ingredient.CONTENTS_STREAM_CODEC.decode(buffer);
                Ingredient tool = Ingredient.CONTENTS_STREAM_CODEC.decode(buffer);
                List<ItemStack> results = new ArrayList<>();
                for (int i = buffer.readVarInt(); i > 0; i--) results.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
                return new CuttingBoardRecipe(input, tool, List.copyOf(results));
            }));

    private ModRecipeTypes() {
    }

    private static <T extends net.minecraft.world.item.crafting.Recipe<?>> Supplier<RecipeType<T>> type(String name) {
        // The type is only built here and never entered in the recipe type registry, unlike
        // Farmer's Delight, which registers its cooking and cutting types.
        RecipeType<T> type = RecipeType.simple(ResourceLocation.fromNamespaceAndPath("farmersdelight", name));
        return () -> type;
    }

    private static <T extends net.minecraft.world.item.crafting.Recipe<?>> Supplier<RecipeSerializer<T>> serializer(
            String name, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        RecipeSerializer<T> serializer = RecipeSerializer.register(ResourceLocation.fromNamespaceAndPath("farmersdelight", name), null, codec);
        return () -> serializer;
    }
}

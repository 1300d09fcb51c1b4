// Stand-in for Farmer's Delight's ModRecipeTypes: only what this project calls.
package vectorwing.farmersdelight.common.registry;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe;

public final class ModRecipeTypes {
    public static final Supplier<RecipeType<CookingPotRecipe>> COOKING = type("cooking");
    public static final Supplier<RecipeType<CuttingBoardRecipe>> CUTTING = type("cutting");
    public static final Supplier<RecipeSerializer<CookingPotRecipe>> COOKING_SERIALIZER = serializer("cooking");
    public static final Supplier<RecipeSerializer<CuttingBoardRecipe>> CUTTING_SERIALIZER = serializer("cutting");

    private ModRecipeTypes() {
    }

    private static <T extends net.minecraft.world.item.crafting.Recipe<?>> Supplier<RecipeType<T>> type(String name) {
        RecipeType<T> type = RecipeType.simple(ResourceLocation.fromNamespaceAndPath("farmersdelight", name));
        return () -> type;
    }

    private static <T extends net.minecraft.world.item.crafting.Recipe<?>> Supplier<RecipeSerializer<T>> serializer(String name) {
        RecipeSerializer<T> serializer = Registry.register(BuiltInRegistries.RECIPE_SERIALIZER,
                ResourceLocation.fromNamespaceAndPath("farmersdelight", name), new RecipeSerializer<T>() {
                });
        return () -> serializer;
    }
}

// Stand-in for Minecraft's RecipeType: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<AbstractCookingRecipe> SMELTING = register("smelting");
    RecipeType<AbstractCookingRecipe> SMOKING = register("smoking");
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = register("campfire_cooking");

    /**
     * Through simple, toString gives the full id, minecraft:crafting, where Minecraft's gives just
     * crafting.
     */
    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        return simple(ResourceLocation.withDefaultNamespace(name));
    }

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, new RecipeType<T>() {
            @Override
            public String toString() {
                return id.toString();
            }
        });
    }
}

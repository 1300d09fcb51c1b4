// Stand-in for Minecraft's SmeltingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/** A furnace recipe: one ingredient, its result and the cooking time; a furnace menu routes what it takes to the input. */
public class SmeltingRecipe extends AbstractCookingRecipe {
    /** JSON form: {"ingredient": ..., "result": stack, "cookingtime": ticks}. */
    static final Codec<SmeltingRecipe> CODEC = RecordCodecBuilder.<SmeltingRecipe>mapCodec(instance -> instance.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(recipe -> recipe.ingredient),
            ItemStack.CODEC.fieldOf("result").forGetter(recipe -> recipe.result),
            Codec.INT.fieldOf("cookingtime").forGetter(recipe -> recipe.cookingTime)).apply(instance, SmeltingRecipe::new)).codec();

    public SmeltingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) {
        super(RecipeType.SMELTING, ingredient, result, cookingTime);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SMELTING_RECIPE;
    }
}

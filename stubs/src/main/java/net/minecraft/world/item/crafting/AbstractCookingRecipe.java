// Stand-in for Minecraft's AbstractCookingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final RecipeType<?> type;
    protected final Ingredient ingredient;
    protected final ItemStack result;
    protected final int cookingTime;

    protected AbstractCookingRecipe(RecipeType<?> type, Ingredient ingredient, ItemStack result, int cookingTime) {
        this.type = type;
        this.ingredient = ingredient;
        this.result = result;
        this.cookingTime = cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(ingredient);
        return list;
    }

    public int getCookingTime() {
        return cookingTime;
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }

    /** A cooking recipe's JSON form: {"ingredient": ..., "result": stack, "cookingtime": ticks}. */
    static <T extends AbstractCookingRecipe> Codec<T> codec(Factory<T> factory) {
        // Minecraft's codec also reads group, category and experience, and gives cookingtime a
        // default for each recipe kind. Here cookingtime is required, and those other fields are
        // ignored.
        return RecordCodecBuilder.<T>mapCodec(instance -> instance.group(
                Ingredient.CODEC.fieldOf("ingredient").forGetter(recipe -> recipe.ingredient),
                ItemStack.CODEC.fieldOf("result").forGetter(recipe -> recipe.result),
                Codec.INT.fieldOf("cookingtime").forGetter(recipe -> recipe.cookingTime)).apply(instance, factory::create)).codec();
    }

    /** Makes a cooking recipe of one kind from its ingredient, result and cooking time. */
    public interface Factory<T extends AbstractCookingRecipe> {
        T create(Ingredient ingredient, ItemStack result, int cookingTime);
    }
}

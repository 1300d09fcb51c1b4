// Stand-in for Farmer's Delight's CuttingBoardRecipe: only what this project calls.
package vectorwing.farmersdelight.common.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

/** One item on the board, cut with a matching tool into one or more results. */
public class CuttingBoardRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final Ingredient tool;
    /**
     * Results are plain stacks, and every one of them is always given. In Farmer's Delight they
     * are chance results, each rolled on every cut.
     */
    private final List<ItemStack> results;

    public CuttingBoardRecipe(Ingredient input, Ingredient tool, List<ItemStack> results) {
        this.input = input;
        this.tool = tool;
        this.results = results;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(input);
        return list;
    }

    public Ingredient getTool() {
        return tool;
    }

    public List<ItemStack> getResults() {
        return results;
    }

    @Override
    public boolean matches(SingleRecipeInput item, Level level) {
        return input.test(item.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput item, HolderLookup.Provider registries) {
        return getResultItem(registries).copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return results.isEmpty() ? ItemStack.EMPTY : results.getFirst();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.CUTTING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.CUTTING.get();
    }
}

// Stand-in for Minecraft's Recipe: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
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
        for (int i = 0; i < input.size(); i++) {
            var remainder = input.getItem(i).getItem().getCraftingRemainingItem();
            if (remainder != null) left.set(i, new ItemStack(remainder));
        }
        return left;
    }
}

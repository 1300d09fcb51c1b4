/*
 * Converts a two-by-two shaped craft into a board assembly through AssemblyRecipes.fromCraft. The
 * test checks which ingredients become layers, where they sit on a three-wide grid, and which of
 * them is taken as the base.
 */
package com.galtaria.handson_delight.assembly;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtaria.handson_delight.HandsOnDelight;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.junit.jupiter.api.Test;

class AssemblyRecipesTest {
    @Test
    void aShapedCraftIsLaidOnTheBoardFromItsBowl() {
        // ice, bottle / gap, bowl: three ingredients, the bowl naming the base.
        NonNullList<Ingredient> pattern = NonNullList.withSize(4, Ingredient.EMPTY);
        pattern.set(0, Ingredient.of(Items.ICE));
        pattern.set(1, Ingredient.of(Items.GLASS_BOTTLE));
        // Index 2 stays Ingredient.EMPTY, the gap, and is not counted, which leaves three
        // ingredients.
        pattern.set(3, Ingredient.of(Items.BOWL));
        RecipeHolder<?> craft = new RecipeHolder<>(HandsOnDelight.id("salad"), new ShapedRecipe(2, 2, pattern, new ItemStack(Items.POTION)));

        AssemblyRecipes.Assembly dish = AssemblyRecipes.fromCraft(craft, RegistryAccess.EMPTY).orElseThrow();

        assertEquals(3, dish.ingredients().size());
        // Pattern indices 0, 1 and 3 of the two-wide grid are rows and columns (0,0), (0,1) and
        // (1,1); on a three-wide grid these become 0, 1 and 1*3+1 = 4.
        assertArrayEquals(new int[] {0, 1, 4}, dish.slots());
        assertEquals(AssemblyRecipes.Base.BOWL, dish.kind());
        // The base is the bowl's index in the ingredient list: ice 0, bottle 1, bowl 2.
        assertEquals(2, dish.base());
    }
}

/*
 * Generated accessors for a shapeless recipe's private result and ingredients fields. They return
 * the values as the fields hold them and have no logic of their own.
 */
package com.galtaria.handson_delight.mixin;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Gives us direct access to a grid recipe's stored product and its ingredients. */
@Mixin(ShapelessRecipe.class)
public interface ShapelessRecipeAccessor {

    @Accessor("result")
    ItemStack handson$result();

    @Accessor("ingredients")
    List<Ingredient> handson$ingredients();
}

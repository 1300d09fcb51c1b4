/*
 * Generated accessor for a shaped recipe's private result field, returning the stored
 * ItemStack as is.
 */
package com.galtaria.handson_delight.mixin;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Gives us direct access to a grid recipe's stored product. */
@Mixin(ShapedRecipe.class)
public interface ShapedRecipeAccessor {

    @Accessor("result")
    ItemStack handson$result();
}

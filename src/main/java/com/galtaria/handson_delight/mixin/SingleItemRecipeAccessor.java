/*
 * Generated accessor for SingleItemRecipe's private result field, so the product of any subclass
 * can be read the same way.
 */
package com.galtaria.handson_delight.mixin;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SingleItemRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Gives us direct access to a single-ingredient recipe's stored product. */
@Mixin(SingleItemRecipe.class)
public interface SingleItemRecipeAccessor {

    @Accessor("result")
    ItemStack handson$result();
}

/*
 * Exposes the kettle recipe's input ingredients, brewing time and result fluid stack as accessor
 * methods. The kettle mixin reads recipes through this interface and skips any whose input or
 * result is missing or empty.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the fields of Youkai's Feasts' kettle recipe.
 */
@Pseudo
@Mixin(targets = "dev.xkmc.youkaishomecoming.content.pot.kettle.KettleRecipe", remap = false)
public interface YoukaiKettleRecipeAccess {

    @Accessor("input")
    List<Ingredient> handson$input();

    @Accessor("time")
    int handson$time();

    @Accessor("result")
    FluidStack handson$result();
}

/*
 * Exposes the fields of a fermentation recipe class as accessor methods: its item ingredients and
 * results, its input and output fluid stacks, and its time. Because it is marked @Pseudo, an
 * absent target class doesn't fail the load.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import java.util.ArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the fields of Youkai's Feasts' simple fermentation recipe.
 */
@Pseudo
@Mixin(targets = "dev.xkmc.youkaishomecoming.content.pot.ferment.SimpleFermentationRecipe", remap = false)
public interface YoukaiFermentRecipeAccess {

    /**
     * Returns the recipe's own list, not a copy, so changing it changes the recipe.
     */
    @Accessor("ingredients")
    ArrayList<Ingredient> handson$ingredients();

    @Accessor("results")
    ArrayList<ItemStack> handson$results();

    @Accessor("inputFluid")
    FluidStack handson$inputFluid();

    @Accessor("outputFluid")
    FluidStack handson$outputFluid();

    @Accessor("time")
    int handson$time();
}

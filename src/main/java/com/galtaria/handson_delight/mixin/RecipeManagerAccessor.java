/*
 * Generates a getter for RecipeManager's private byName field, the map of loaded recipes keyed by
 * their ResourceLocation id.
 */
package com.galtaria.handson_delight.mixin;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the recipe manager's recipes by id. */
@Mixin(RecipeManager.class)
public interface RecipeManagerAccessor {

    @Accessor("byName")
    Map<ResourceLocation, RecipeHolder<?>> handson$byName();
}

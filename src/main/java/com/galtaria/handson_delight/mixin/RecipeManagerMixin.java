/*
 * Ties AssemblyRecipes to the recipe manager. At the end of each apply, the recipe JSON the
 * manager read is collected and handed to AssemblyRecipes.load with the manager, its registries
 * and the resource manager.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.RecipeManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Loads the assembly recipes each time a recipe manager reads its recipes.
 */
@Mixin(RecipeManager.class)
abstract class RecipeManagerMixin {

    @Shadow @Final private HolderLookup.Provider registries;

    /**
     * Runs at the end of apply, so load sees the manager with its recipes read.
     */
    @Inject(method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;"
            + "Lnet/minecraft/util/profiling/ProfilerFiller;)V", at = @At("TAIL"))
    private void handson$keepAssembled(Map<ResourceLocation, JsonElement> json, ResourceManager resourceManager,
                                       ProfilerFiller profiler, CallbackInfo ci) {
        Map<ResourceLocation, JsonObject> found = new HashMap<>();
        AssemblyRecipes.collect(json, found);
        AssemblyRecipes.load(found, (RecipeManager) (Object) this, this.registries, resourceManager);
    }
}

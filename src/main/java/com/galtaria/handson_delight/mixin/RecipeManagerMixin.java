/*
 * Ties AssemblyRecipes to the recipe manager. Each new manager is handed to AssemblyRecipes.load
 * with its registries. Every result of the three-argument getRecipeFor is checked against the grid
 * it was asked for, and AssemblyRecipes.firstInThisGrid is used instead when it does not fit.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.assembly.AssemblyRecipes;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Loads the assembly recipes when a recipe manager is created, and replaces a found recipe that
 * doesn't belong in the given grid with the first one that does.
 */
@Mixin(RecipeManager.class)
abstract class RecipeManagerMixin {

    /**
     * Runs at the end of the constructor, so load sees a fully built manager.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void handson$keepAssembled(HolderLookup.Provider registries, CallbackInfo ci) {
        AssemblyRecipes.load((RecipeManager) (Object) this, registries);
    }

    /**
     * The full descriptor selects this one overload among the getRecipeFor methods.
     */
    @Inject(method = "getRecipeFor(Lnet/minecraft/world/item/crafting/RecipeType;"
            + "Lnet/minecraft/world/item/crafting/RecipeInput;"
            + "Lnet/minecraft/world/level/Level;)Ljava/util/Optional;",
            at = @At("RETURN"), cancellable = true)
    private void handson$notInThisGrid(RecipeType<?> type, RecipeInput input, Level level,
                                       CallbackInfoReturnable<Optional<RecipeHolder<?>>> cir) {
        // An empty result is left alone. Only a found recipe that AssemblyRecipes rejects for this
        // input is replaced, and the replacement may itself be empty.
        RecipeHolder<?> found = cir.getReturnValue().orElse(null);
        if (found != null && AssemblyRecipes.notInThisGrid(found.id(), input))
            cir.setReturnValue(handson$firstInThisGrid(type, input, level));
    }

    @Unique
    private Optional<RecipeHolder<?>> handson$firstInThisGrid(RecipeType<?> type, RecipeInput input, Level level) {
        return AssemblyRecipes.firstInThisGrid((RecipeManager) (Object) this, type, input, level);
    }
}

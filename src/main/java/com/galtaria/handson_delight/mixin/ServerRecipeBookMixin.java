/*
 * Keeps board-made recipes out of a player's recipe book, but only while the removeCraftingRecipes
 * option is on and Platform reports that the player has a board. New unlocks are filtered before
 * they are added. Recipes the book already knows are removed just before the initial book is sent,
 * so both fresh and saved entries stay out.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.platform.Platform;

import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.RecipeBook;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When crafting recipes are to be removed and the player has a board, recipes made on the board
 * are kept out of the player's recipe book.
 */
@Mixin(ServerRecipeBook.class)
abstract class ServerRecipeBookMixin extends RecipeBook {

    @Shadow
    public abstract int addRecipes(Collection<RecipeHolder<?>> recipes, ServerPlayer player);

    @Inject(method = "addRecipes", at = @At("HEAD"), cancellable = true)
    private void handson$notTheBoards(Collection<RecipeHolder<?>> recipes, ServerPlayer player, CallbackInfoReturnable<Integer> callback) {
        if (!HandsOnConfig.removeCraftingRecipes() || !Platform.INSTANCE.hasBoard(player)) {
            return;
        }
        // Returning here leaves a batch without board recipes untouched, which also ends the
        // nested call below.
        if (recipes.stream().noneMatch(recipe -> AssemblyRecipes.isMadeOnTheBoard(recipe.id()))) {
            return;
        }
        // Calls addRecipes again with the filtered list. That call passes through this hook too,
        // but finds no board recipe and returns above. Its count replaces the original call's
        // result.
        callback.setReturnValue(addRecipes(recipes.stream().filter(recipe -> !AssemblyRecipes.isMadeOnTheBoard(recipe.id())).toList(), player));
    }

    @Inject(method = "sendInitialRecipeBook", at = @At("HEAD"))
    private void handson$forgetTheBoards(ServerPlayer player, CallbackInfo callback) {
        if (!HandsOnConfig.removeCraftingRecipes() || !Platform.INSTANCE.hasBoard(player)) {
            return;
        }
        // Iterates a copy of known because remove changes that set during the loop.
        for (ResourceLocation learned : List.copyOf(known)) {
            if (AssemblyRecipes.isMadeOnTheBoard(learned)) {
                remove(learned);
            }
        }
    }
}

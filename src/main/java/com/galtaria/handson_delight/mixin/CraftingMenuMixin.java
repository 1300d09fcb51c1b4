/*
 * Replaces the crafting recipe that slotChangedCraftingGrid stores with an empty Optional when the
 * config option is on and AssemblyRecipes marks that recipe as made on the cutting board.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.platform.Platform;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Hides crafting results that are made on the cutting board instead.
 */
@Mixin(CraftingMenu.class)
abstract class CraftingMenuMixin {

    /**
     * Targets the first store of this Optional type in the method (ordinal 0), so the method's
     * later code works with the returned value in place of the found one.
     */
    @ModifyVariable(
            method = "slotChangedCraftingGrid",
            at = @At("STORE"),
            ordinal = 0
    )
    private static Optional<RecipeHolder<CraftingRecipe>> handson$onTheBoardInstead(
            Optional<RecipeHolder<CraftingRecipe>> found,
            AbstractContainerMenu menu, Level level, Player player, CraftingContainer grid, ResultContainer result,
            RecipeHolder<CraftingRecipe> last) {

        // Each early exit keeps the found recipe: nothing matched, the config option is off, or
        // the recipe id is not a board recipe.
        if (found.isEmpty()) return found;
        if (!HandsOnConfig.removeCraftingRecipes()) return found;
        if (!AssemblyRecipes.isMadeOnTheBoard(found.get().id())) return found;

        // Server players keep the recipe unless they have a board; other players never see it.
        if (player instanceof ServerPlayer server && !Platform.INSTANCE.hasBoard(server)) return found;
        // Reached for a server player who has a board and for every player that is not a
        // ServerPlayer. A client-side call with a board recipe therefore always gets an empty
        // result.
        return Optional.empty();
    }
}

/*
 * Asks AssemblyRecipes for the items to leave in the grid before the result slot works them out. A
 * present answer becomes the return value and cancels the normal computation; an empty one lets it
 * run unchanged.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.assembly.AssemblyRecipes;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the assembly recipes decide what is left in the grid after crafting, where they have an answer.
 */
@Mixin(ResultSlot.class)
abstract class ResultSlotMixin {

    /**
     * The player taking from the slot, passed on to AssemblyRecipes.
     */
    @Shadow @Final private Player player;

    @Inject(method = "getRemainingItems", at = @At("HEAD"), cancellable = true)
    private void handson$leftByTheRecipeItself(CraftingInput input, Level level,
                                               CallbackInfoReturnable<NonNullList<ItemStack>> cir) {
        // Only on a server level; on the client the normal remaining items are always used.
        if (level instanceof ServerLevel server)
            AssemblyRecipes.leftInTheGrid(player, input, server).ifPresent(cir::setReturnValue);
    }
}

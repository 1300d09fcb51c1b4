/*
 * Hooks the alchemist pot block's useItemOn at its start and at each return. PotServing.before
 * gets the level and position before the pot handles the item, and PotServing.after gets the same
 * position and the player once it has finished. Neither hook cancels the call or changes its
 * result.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.chenjdy.farmers_spell.block.AlchemistPotBlock;
import com.galtaria.handson_delight.station.PotServing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * One serving out of the alchemist's pot, seen around each use of an item on it.
 * The mixin is pseudo, so the pot's mod may be absent.
 */
@Pseudo
@Mixin(AlchemistPotBlock.class)
abstract class AlchemistPotBlockMixin {

    /**
     * HEAD runs before any of the pot's own logic and lets the method continue unchanged.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void handson$rememberTheMeal(ItemStack held, BlockState state, Level level, BlockPos pos,
                                         Player player, InteractionHand hand, BlockHitResult hitResult,
                                         CallbackInfoReturnable<ItemInteractionResult> callback) {
        PotServing.before(level, pos);
    }

    /**
     * RETURN matches every return in useItemOn, so after runs once per use whichever path returns;
     * the returned result is never read.
     */
    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void handson$countTheServing(ItemStack held, BlockState state, Level level, BlockPos pos,
                                         Player player, InteractionHand hand, BlockHitResult hitResult,
                                         CallbackInfoReturnable<ItemInteractionResult> callback) {
        PotServing.after(level, pos, player);
    }
}

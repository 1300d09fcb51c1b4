/*
 * Brackets each cooking pot useItemOn call with PotServing. before receives the level and position
 * at the start, and after receives the same position plus the acting player at each normal return.
 */
package com.galtaria.handson_delight.mixin;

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
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vectorwing.farmersdelight.common.block.CookingPotBlock;

/**
 * Wraps {@link CookingPotBlock#useItemOn}: the meal is remembered before it
 * runs and the serving is counted for the player after it returns.
 */
@Mixin(CookingPotBlock.class)
abstract class CookingPotServingMixin {

    /**
     * Runs at HEAD, before any Farmer's Delight code changes the pot, so PotServing.before sees
     * the contents as they were when the click began.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void handson$rememberTheMeal(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<ItemInteractionResult> callback) {
        PotServing.before(level, pos);
    }

    /**
     * RETURN fires at every return point, and the result in the callback is never read. Clicks
     * that serve and clicks that are refused both reach after.
     */
    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void handson$countTheServing(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<ItemInteractionResult> callback) {
        PotServing.after(level, pos, player);
    }
}

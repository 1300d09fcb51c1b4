/*
 * Brackets the copper pot block's useItemOn with PotServing calls: before gets the level and
 * position at the head, and after also gets the player on return. This lets PotServing see the
 * same pot on both sides of the interaction. Neither hook changes or cancels the block's own
 * result.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.station.PotServing;
import com.sammy.minersdelight.content.block.copper_pot.CopperPotBlock;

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
 * Wraps the copper pot's useItemOn so that a serving from it is counted.
 */
@Pseudo
@Mixin(CopperPotBlock.class)
abstract class CopperPotBlockMixin {

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void handson$rememberTheMeal(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<ItemInteractionResult> callback) {
        // Runs before any of useItemOn's own checks, on every use of an item on this block,
        // whatever is held.
        PotServing.before(level, pos);
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void handson$countTheServing(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<ItemInteractionResult> callback) {
        // RETURN matches each return in useItemOn, so this runs once whichever way the method
        // exits normally; it does not run if useItemOn throws.
        PotServing.after(level, pos, player);
    }
}

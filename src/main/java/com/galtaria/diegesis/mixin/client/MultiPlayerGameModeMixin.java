/*
 * Asks the client runtime first whenever the player uses an item on a block. A non-null answer
 * becomes the method's result and skips vanilla's interaction.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.DiegesisClientRuntime;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the client runtime the first say on using a block, so a right-click can open a station
 * instead of the vanilla interaction.
 */
@Mixin(MultiPlayerGameMode.class)
abstract class MultiPlayerGameModeMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void diegesis$openStation(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> callback) {
        InteractionResult result = DiegesisClientRuntime.onUseBlock(player, hand, hit);
        // Null leaves vanilla useItemOn to run as usual; any non-null result, including a failing
        // one, cancels it.
        if (result != null) callback.setReturnValue(result);
    }
}

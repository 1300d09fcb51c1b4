/*
 * Cancels the alchemist pot block entity's static animationTick at every position
 * HandsOnDelightClient reports as shown, without looking at what the pot holds, unlike
 * AlchemistPotQuietMixin.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.chenjdy.farmers_spell.block.entity.AlchemistPotBlockEntity;
import com.galtaria.handson_delight.client.HandsOnDelightClient;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the alchemist pot's animationTick while the pot is shown.
 */
@Pseudo
@Mixin(AlchemistPotBlockEntity.class)
abstract class AlchemistPotSteamMixin {

    @Inject(method = "animationTick", at = @At("HEAD"), cancellable = true)
    private static void handson$quietWhileShown(Level level, BlockPos pos, BlockState state, AlchemistPotBlockEntity pot, CallbackInfo callback) {
        // Only the position is checked, so a shown pot that is empty is silenced as well.
        if (HandsOnDelightClient.isShown(pos)) {
            callback.cancel();
        }
    }
}

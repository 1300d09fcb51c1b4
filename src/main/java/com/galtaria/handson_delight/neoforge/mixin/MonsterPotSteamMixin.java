/*
 * Cancels the Monster Pot block entity's static animationTick at its head for any position
 * HandsOnDelightClient reports as shown.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the Monster Pot block entity's animation tick while the pot is shown.
 */
@Pseudo
@Mixin(MonsterPotBlockEntity.class)
abstract class MonsterPotSteamMixin {

    @Inject(method = "animationTick", at = @At("HEAD"), cancellable = true)
    private static void handson$quietWhileShown(Level level, BlockPos pos, BlockState state, MonsterPotBlockEntity blockEntity, CallbackInfo callback) {
        // Unlike the block's animateTick check, this one ignores whether the pot holds food: being
        // shown is enough to skip the whole tick.
        if (HandsOnDelightClient.isShown(pos)) {
            callback.cancel();
        }
    }
}

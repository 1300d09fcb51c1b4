/*
 * Cancels the copper pot block entity's own steam animation whenever HandsOnDelightClient shows
 * the contents at that position.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.client.HandsOnDelightClient;
import com.sammy.minersdelight.content.block.copper_pot.CopperPotBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops the copper pot's own steam animation while its contents are shown.
 */
@Pseudo
@Mixin(CopperPotBlockEntity.class)
abstract class CopperPotSteamMixin {

    @Inject(method = "animationTick", at = @At("HEAD"), cancellable = true)
    private static void handson$quietWhileShown(Level level, BlockPos pos, BlockState state,
                                                CopperPotBlockEntity pot, CallbackInfo ci) {
        // Unlike the block's ambient effects, this does not check whether the pot holds food.
        // Being shown is enough to cancel the whole animationTick.
        if (HandsOnDelightClient.isShown(pos)) ci.cancel();
    }
}

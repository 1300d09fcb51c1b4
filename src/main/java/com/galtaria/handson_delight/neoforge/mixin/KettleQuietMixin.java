/*
 * Cancels the kettle block entity's own animation tick whenever the kettle station is enabled in
 * HandsOnConfig, leaving the station to handle the kettle's visuals.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.farmersrespite.common.block.entity.KettleBlockEntity;
import com.galtaria.handson_delight.HandsOnConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops the kettle's own animation while the kettle station is enabled.
 */
@Pseudo
@Mixin(value = KettleBlockEntity.class, remap = false)
abstract class KettleQuietMixin {

    @Inject(method = "animationTick", at = @At("HEAD"), cancellable = true)
    private static void handson$stationSteams(Level level, BlockPos pos, BlockState state,
                                              KettleBlockEntity kettle, CallbackInfo ci) {
        // Reads the config on every tick, so turning the station setting on or off takes effect at
        // once.
        if (HandsOnConfig.kettle()) ci.cancel();
    }
}

/*
 * Cancels the vat's client-side animateTick at its head, before any particles are spawned, so an
 * upright vat stays quiet while the vat station is enabled. The mixin targets both method names
 * the method may carry, and @Pseudo lets it load even when the vat's mod is absent.
 */
package com.galtaria.handson_delight.mixin;

import com.baisylia.culturaldelights.block.custom.VatBlock;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.station.KitchenVat;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the vat station is enabled, an upright vat skips its client-side particle animation.
 */
@Pseudo
@Mixin(value = VatBlock.class, remap = false)
abstract class VatSparksMixin {
    @Inject(method = {"animateTick", "method_9496"}, at = @At("HEAD"), cancellable = true)
    private void handson$hollow(BlockState state, Level level, BlockPos pos,
            RandomSource random, CallbackInfo ci) {
        // Both checks must pass; a vat facing any other way, or any vat while the station is off,
        // keeps its usual animation.
        if (HandsOnConfig.vat() && KitchenVat.isUpright(state)) ci.cancel();
    }
}

/*
 * Calls ClearView.restoreParticle at the end of every particle render method and at the start of
 * each particle tick, so faded alpha and size last only through the draw.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.render.ClearView;

import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Restores faded particles after they are rendered and before they tick. */
@Mixin(ParticleEngine.class)
abstract class ParticleEngineMixin {
    /**
     * The wildcard matches every method whose name starts with render.
     */
    @Inject(method = "render*", at = @At("RETURN"))
    private void diegesis$restoreDrawn(CallbackInfo callback) {
        ClearView.restoreParticle();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void diegesis$restoreBeforeTick(CallbackInfo callback) {
        // Restoring before tick means particle logic sees the unfaded values.
        ClearView.restoreParticle();
    }
}

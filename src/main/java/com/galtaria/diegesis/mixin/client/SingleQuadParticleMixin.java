/*
 * At the start of each single-quad particle draw, ClearView computes a fade from the particle's
 * interpolated offset to the camera. Below 1, alpha and quad size are saved, scaled down, and the
 * particle is registered with ClearView. A later restore call puts the saved values back, and the
 * particle engine hooks trigger it after rendering and before ticking.
 */
package com.galtaria.diegesis.mixin.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galtaria.diegesis.impl.client.render.ClearView;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fades single-quad particles near the camera by scaling their alpha and size for the draw.
 * The original values are saved and put back by {@link #diegesis$restore()}.
 */
@Mixin(value = SingleQuadParticle.class, priority = 900)
abstract class SingleQuadParticleMixin extends Particle implements ClearView.FadingParticle {
    @Shadow
    protected float quadSize;

    @Unique
    private float diegesis$alpha;

    @Unique
    private float diegesis$quadSize;

    /**
     * Present only to satisfy Particle's constructor so the class compiles.
     */
    protected SingleQuadParticleMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void diegesis$fade(VertexConsumer buffer, Camera camera, float partialTicks, CallbackInfo callback) {
        Vec3 eye = camera.getPosition();
        // Positions are interpolated between the previous and current tick, matching where the
        // quad is drawn this frame.
        float fade = ClearView.particleFade(
                Mth.lerp(partialTicks, this.xo, this.x) - eye.x,
                Mth.lerp(partialTicks, this.yo, this.y) - eye.y,
                Mth.lerp(partialTicks, this.zo, this.z) - eye.z);
        // A fade of 1 or more leaves the particle untouched and unregistered; a fade of 0.5 turns
        // alpha 0.8 into 0.4 and size 0.2 into 0.1.
        if (fade < 1) {
            diegesis$alpha = alpha;
            diegesis$quadSize = quadSize;
            alpha *= fade;
            quadSize *= fade;
            ClearView.fadedParticle(this);
        }
    }

    @Override
    public void diegesis$restore() {
        // Writes back the saved values, so a second restore without a new fade writes the same
        // values again.
        alpha = diegesis$alpha;
        quadSize = diegesis$quadSize;
    }
}

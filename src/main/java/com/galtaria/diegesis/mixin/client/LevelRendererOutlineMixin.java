/*
 * After vanilla gathers visible entities, turns the glowing-entities flag on when an outline was
 * requested and the renderer can show entity outlines. It then publishes the final flag to Gfx, so
 * that later drawing knows whether this pass has outlines.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.compat.Gfx;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns the entity outline pass on when outlines were requested and entity outlines can be shown, then
 * records whether this pass draws outlines.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererOutlineMixin {

    @Shadow
    protected abstract boolean shouldShowEntityOutlines();

    @Inject(method = "extractVisibleEntities", at = @At("TAIL"))
    private void diegesis$sceneOutline(Camera camera, Frustum frustum, DeltaTracker deltaTracker,
                                       LevelRenderState output, CallbackInfo ci) {
        // takeOutlineWanted is called first on every pass, even when shouldShowEntityOutlines
        // would say no; swapping the operands would skip it in that case.
        if (Gfx.takeOutlineWanted() && shouldShowEntityOutlines()) {
            output.haveGlowingEntities = true;
        }
        // This is recorded every time, so it also reflects vanilla's own glowing entities and
        // becomes false on passes with none.
        Gfx.setOutlinePass(output.haveGlowingEntities);
    }
}

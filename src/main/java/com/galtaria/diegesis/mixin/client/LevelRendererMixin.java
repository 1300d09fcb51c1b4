/*
 * Arms ClearView with the view matrix and camera at the start of each level render. Then, for
 * every entity drawn, it tells ClearView which entity is next and swaps the buffer source for the
 * one ClearView returns. Entity renderers draw into that buffer source with no change of their
 * own.
 */
package com.galtaria.diegesis.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galtaria.diegesis.impl.client.render.ClearView;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arms the {@link ClearView} fade at the start of each level render and routes every rendered
 * entity through its {@code MultiBufferSource}, so no entity renderer needs to know about it.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void diegesis$beginClearView(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
            GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f view,
            Matrix4f projection, CallbackInfo callback) {
        // Runs before any entity is drawn, so ClearView's per-frame state is set first.
        ClearView.begin(view, camera);
    }

    @Inject(method = "renderEntity", at = @At("HEAD"))
    private void diegesis$noteEntity(Entity entity, double camX, double camY,
            double camZ, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, CallbackInfo callback) {
        // Records the entity about to be drawn before its renderer writes any vertices.
        ClearView.entity(entity);
    }

    @ModifyVariable(method = "renderEntity", at = @At("HEAD"), argsOnly = true)
    private MultiBufferSource diegesis$fadeEntity(MultiBufferSource base) {
        return ClearView.buffers(base);
    }
}

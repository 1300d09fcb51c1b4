/*
 * Runs after vanilla camera setup and, while a focus session is active, replaces the camera's
 * rotation and position with the pose the focus controller builds from the vanilla eye position
 * and angles. It then decides whether the player model is drawn.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.focus.FocusController;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the camera to the focus pose after vanilla camera setup while a focus session is active.
 */
@Mixin(value = Camera.class, priority = 2000)
abstract class CameraMixin {
    /** Distance from the eye past which the camera counts as detached from the player. */
    private static final double BODY_CLEARANCE = 0.75;

    @Shadow
    private boolean detached;

    @Shadow
    protected abstract void setPosition(Vec3 position);

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Shadow
    public abstract Vec3 getPosition();

    @Shadow
    public abstract float getXRot();

    @Shadow
    public abstract float getYRot();

    @Inject(method = "setup", at = @At("TAIL"))
    private void diegesis$focusCamera(BlockGetter level, Entity entity, boolean detachedView,
            boolean thirdPersonReverse, float partialTick, CallbackInfo callback) {
        FocusController controller = FocusController.get();
        if (!controller.isActive()) return;
        // Called once per camera setup, before the pose is read.
        controller.frame();
        // The vanilla position and angles are read before they are overwritten, because the pose
        // is built from them.
        Vec3 eye = getPosition();
        FocusController.CameraPose pose = controller.cameraPose(eye, getYRot(), getXRot());
        // A null pose leaves the vanilla camera untouched.
        if (pose == null) return;
        setRotation(pose.yaw(), pose.pitch());
        setPosition(pose.position());
        // Draw the player model once the camera has moved clear of the eye, unless the
        // focus options hide the player.
        detached = !controller.options().hidePlayer() && (detachedView || pose.position().distanceToSqr(eye) > BODY_CLEARANCE * BODY_CLEARANCE);
    }
}

// Stand-in for NeoForge's RenderLevelStageEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

/** Posted at each stage of the level pass. */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
            Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * This enum holds only two stages, while NeoForge's Stage is a class with more, such as after
     * the sky and after weather.
     */
    public enum Stage {
        AFTER_ENTITIES,
        AFTER_PARTICLES
    }
}

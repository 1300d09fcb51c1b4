// Stand-in for Fabric API's level render context: only what this project calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

/** What a level render event hands its listeners for the frame being drawn. */
public interface LevelRenderContext {
    PoseStack poseStack();

    Matrix4f positionMatrix();

    Matrix4f projectionMatrix();
}

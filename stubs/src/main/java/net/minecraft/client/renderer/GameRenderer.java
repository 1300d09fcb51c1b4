// Stand-in for Minecraft's GameRenderer: only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance();
    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public boolean isPanoramicMode() {
        return false;
    }

    /** The field of view in degrees: the default setting, as nothing here changes it. */
    public double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return 70.0;
    }

    private boolean shouldRenderBlockOutline() {
        return true;
    }

    /** Draws the held item; a draw call does nothing here. */
    public void renderItemInHand(Camera camera, float partialTick, Matrix4f projection) {
    }
}

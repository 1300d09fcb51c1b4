// Stand-in for Minecraft's GameRenderer: only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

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
}

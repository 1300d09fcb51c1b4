// Stand-in for Minecraft's EntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    private boolean renderHitBoxes;

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }
}

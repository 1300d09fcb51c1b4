// Stand-in for Minecraft's EntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
    /** Hit boxes are shown only when the player turns them on, which no one does here. */
    public boolean shouldRenderHitBoxes() {
        return false;
    }
}

// Stand-in for Minecraft's ParticleEngine: a mixin target; it draws nothing here.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LightTexture;

/** The client's particles. */
public class ParticleEngine {
    /** Draws the particles; a draw call does nothing here. */
    public void render(LightTexture lightTexture, Camera camera, float partialTick) {
    }

    /** Moves the particles one tick; there are none here. */
    public void tick() {
    }
}

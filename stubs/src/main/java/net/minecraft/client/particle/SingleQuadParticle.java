// Stand-in for Minecraft's SingleQuadParticle: only what this project calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

/** A particle drawn as one camera-facing quad of a size. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /** Draws the quad; a draw call does nothing here. */
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
    }
}

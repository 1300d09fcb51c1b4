// Stand-in for Minecraft's SingleQuadParticle: only what this project calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** A particle drawn as one camera-facing quad of a size. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}

// Stand-in for Minecraft's ParticleOptions: only what this project calls.
package net.minecraft.core.particles;

/** What a world particle is. */
public interface ParticleOptions {
}

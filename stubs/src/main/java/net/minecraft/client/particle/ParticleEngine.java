// Stand-in for Minecraft's ParticleEngine: a mixin target only; it draws nothing here.
package net.minecraft.client.particle;

public class ParticleEngine {
}

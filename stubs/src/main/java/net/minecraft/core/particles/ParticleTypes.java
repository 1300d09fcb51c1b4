// Stand-in for Minecraft's ParticleTypes: only what this project calls.
package net.minecraft.core.particles;

/** The game's world particles. */
public final class ParticleTypes {
    public static final ParticleOptions SNOWFLAKE = new ParticleOptions() {};
    public static final ParticleOptions BUBBLE_POP = new ParticleOptions() {};
    public static final ParticleOptions CAMPFIRE_COSY_SMOKE = new ParticleOptions() {};
    public static final ParticleOptions CAMPFIRE_SIGNAL_SMOKE = new ParticleOptions() {};
    public static final ParticleOptions SMOKE = new ParticleOptions() {};

    private ParticleTypes() {}
}

// Stand-in for Minecraft's AbstractSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Holds the sound's settings as bare fields; unlike Minecraft's, it resolves no sound and offers
 * no getters.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    public boolean canStartSilent() {
        return false;
    }
}

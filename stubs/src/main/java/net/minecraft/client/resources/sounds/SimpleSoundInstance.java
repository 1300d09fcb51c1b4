// Stand-in for Minecraft's SimpleSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Minecraft's version also makes the sound relative and unattenuated; this stub stores
     * neither.
     */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, RandomSource.create(), 0, 0, 0);
    }
}

// Stand-in for Minecraft's SoundManager: only what this project calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing: there is no sound device here. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }
}

// Stand-in for Minecraft's SoundManager: only what this project calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing aloud; keeps the tickable sounds playing and ticks them until they stop. */
public class SoundManager {
    private final List<AbstractTickableSoundInstance> ticking = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof AbstractTickableSoundInstance tickable) {
            ticking.add(tickable);
        }
    }

    public void tick(boolean paused) {
        if (!paused) {
            ticking.forEach(AbstractTickableSoundInstance::tick);
            ticking.removeIf(AbstractTickableSoundInstance::isStopped);
        }
    }

    public boolean isActive(SoundInstance sound) {
        return ticking.contains(sound);
    }
}

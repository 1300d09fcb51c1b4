// Stand-in for Minecraft's SoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}

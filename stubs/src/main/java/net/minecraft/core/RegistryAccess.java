// Stand-in for Minecraft's RegistryAccess: only what this project calls.
package net.minecraft.core;

/** The game's registries; the stand-in world keeps none beside the built-in ones. */
public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {};
}

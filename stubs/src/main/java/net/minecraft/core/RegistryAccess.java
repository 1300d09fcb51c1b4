// Stand-in for Minecraft's RegistryAccess: only what this project calls.
package net.minecraft.core;

/** The registries of a running game. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}

// Stand-in for Minecraft's RegistryAccess: only what this project calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}

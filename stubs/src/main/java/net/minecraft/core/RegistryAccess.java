// Stand-in for Minecraft's RegistryAccess: only what this project calls.
package net.minecraft.core;

/** The game's registries; the stand-in world keeps none beside the built-in ones. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};

    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return EMPTY;
    }
}

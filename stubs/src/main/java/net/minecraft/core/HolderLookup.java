// Stand-in for Minecraft's HolderLookup: only what this project calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface HolderLookup<T> {
    Optional<T> getOptional(ResourceLocation id);

    interface Provider {
    }
}

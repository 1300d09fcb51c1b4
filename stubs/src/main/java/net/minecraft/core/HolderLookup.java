// Stand-in for Minecraft's HolderLookup: only what this project calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Looks values of one registry up by id. */
public interface HolderLookup<T> {
    Optional<T> getOptional(ResourceLocation id);

    /** Access to the registries, for loading and saving. */
    interface Provider {
    }
}

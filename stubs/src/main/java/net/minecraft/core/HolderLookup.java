// Stand-in for Minecraft's HolderLookup: only what this project calls.
package net.minecraft.core;

import java.util.Optional;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.ResourceLocation;

public interface HolderLookup<T> {
    Optional<T> getOptional(ResourceLocation id);

    interface Provider {
        /** Ops that also know the registries; the stand-in registries are global, so the ops are as given. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            return ops;
        }
    }
}

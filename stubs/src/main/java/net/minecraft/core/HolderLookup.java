// Stand-in for Minecraft's HolderLookup: only what this project calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup<T> {
    interface Provider {
        /** Ops that also know the registries; the stand-in registries are global, so the ops are as given. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            return ops;
        }
    }
}

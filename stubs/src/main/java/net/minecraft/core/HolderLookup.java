// Stand-in for Minecraft's HolderLookup: only what this project calls.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}

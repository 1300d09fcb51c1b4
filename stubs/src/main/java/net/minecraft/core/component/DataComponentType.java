// Stand-in for Minecraft's DataComponentType: only what this project calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    /** The codec the component is saved with; the types here are built without one. */
    public Codec<T> codecOrThrow() {
        throw new IllegalStateException("Component type " + name + " has no codec");
    }

    @Override
    public String toString() {
        return name;
    }
}

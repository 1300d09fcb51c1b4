// Stand-in for Minecraft's RegistryFriendlyByteBuf: only what this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registries;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registries) {
        super(source);
        this.registries = registries;
    }

    /** Wraps plain buffers with these registries. */
    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registries) {
        return buffer -> new RegistryFriendlyByteBuf(buffer, registries);
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}

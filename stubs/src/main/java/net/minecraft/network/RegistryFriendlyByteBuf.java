// Stand-in for Minecraft's RegistryFriendlyByteBuf: only what this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registries;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registries) {
        super(source);
        this.registries = registries;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}

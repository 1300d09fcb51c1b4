// Stand-in for NeoForge's PayloadRegistrar: only what this project calls.
package net.neoforged.neoforge.network.registration;

import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types of one network version; each type once. */
public final class PayloadRegistrar {
    private final String version;
    private final boolean optional;
    private final Set<ResourceLocation> registered;

    public PayloadRegistrar(String version, boolean optional, Set<ResourceLocation> registered) {
        this.version = version;
        this.optional = optional;
        this.registered = registered;
    }

    /** The same registrar, for payloads a peer may lack. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, registered);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        ClientboundCustomPayloadPacket.register(type.id(), codec);
        return add(type);
    }

    private PayloadRegistrar add(CustomPacketPayload.Type<?> type) {
        if (!registered.add(type.id())) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
        return this;
    }
}

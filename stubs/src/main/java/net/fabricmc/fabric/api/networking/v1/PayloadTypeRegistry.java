// Stand-in for Fabric API's PayloadTypeRegistry: only what this project calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The payload types of one direction, each registered once; the clientbound ones' codecs go to the play protocol. */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();

    private final Set<ResourceLocation> registered = ConcurrentHashMap.newKeySet();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (!registered.add(type.id())) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
        // Only clientbound codecs are passed on. A serverbound codec is ignored here, whereas
        // Fabric API uses it to decode that payload on the server. This stub's register also
        // returns nothing, unlike Fabric API's, which returns the type with its codec.
        if (this == CLIENTBOUND) {
            @SuppressWarnings("unchecked")
            var clientbound = (StreamCodec<? super RegistryFriendlyByteBuf, T>) codec;
            ClientboundCustomPayloadPacket.register(type.id(), clientbound);
        }
    }
}

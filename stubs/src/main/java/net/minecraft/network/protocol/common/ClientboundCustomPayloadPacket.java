// Stand-in for Minecraft's ClientboundCustomPayloadPacket: only what this project calls.
package net.minecraft.network.protocol.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;

/** A mod's payload sent to the client: its type id, then its bytes. */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientGamePacketListener> {
    /** The payload codecs by type id, as the loaders register them. */
    private static final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> CODECS =
            new ConcurrentHashMap<>();

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCustomPayloadPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                ResourceLocation id = packet.payload().type().id();
                buffer.writeResourceLocation(id);
                encode(codec(id), buffer, packet.payload());
            },
            buffer -> new ClientboundCustomPayloadPacket(codec(buffer.readResourceLocation()).decode(buffer)));

    /** Loader side: the codec a clientbound payload type is written with. */
    public static void register(ResourceLocation id, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec) {
        CODECS.put(id, codec);
    }

    private static StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec(ResourceLocation id) {
        var codec = CODECS.get(id);
        if (codec == null) throw new IllegalArgumentException("Unknown payload type " + id);
        return codec;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            RegistryFriendlyByteBuf buffer, CustomPacketPayload payload) {
        codec.encode(buffer, (T) payload);
    }
}

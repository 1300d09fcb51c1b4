// Stand-in for Minecraft's GameProtocols: only what this project calls.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/** The play protocol: here only its custom payload packets, a packet id then the packet. */
public final class GameProtocols {
    /** The play packet ids this stand-in knows. */
    private static final int CUSTOM_PAYLOAD = 0;

    /**
     * Only custom payload packets go through here, under packet id 0, and any other packet throws;
     * the game's play protocol carries every packet under its own id.
     */
    public static final ProtocolInfo.Unbound<ClientGamePacketListener, RegistryFriendlyByteBuf> CLIENTBOUND_TEMPLATE =
            GameProtocols::payloads;
    /**
     * Every packet throws here both ways, unlike the game's.
     */
    public static final ProtocolInfo.Unbound<ServerGamePacketListener, RegistryFriendlyByteBuf> SERVERBOUND_TEMPLATE =
            decorator -> () -> StreamCodec.of((buffer, packet) -> {
                throw new IllegalArgumentException("No serverbound packet " + packet);
            }, buffer -> {
                throw new IllegalArgumentException("No serverbound packets");
            });

    private GameProtocols() {
    }

    private static ProtocolInfo<ClientGamePacketListener> payloads(Function<ByteBuf, RegistryFriendlyByteBuf> decorator) {
        StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> codec = StreamCodec.of((buffer, packet) -> {
            if (!(packet instanceof ClientboundCustomPayloadPacket payload)) {
                throw new IllegalArgumentException("No clientbound packet " + packet);
            }
            RegistryFriendlyByteBuf decorated = decorator.apply(buffer);
            decorated.writeVarInt(CUSTOM_PAYLOAD);
            ClientboundCustomPayloadPacket.STREAM_CODEC.encode(decorated, payload);
        }, buffer -> {
            RegistryFriendlyByteBuf decorated = decorator.apply(buffer);
            int id = decorated.readVarInt();
            if (id != CUSTOM_PAYLOAD) throw new IllegalArgumentException("Unknown packet id " + id);
            return ClientboundCustomPayloadPacket.STREAM_CODEC.decode(decorated);
        });
        return () -> codec;
    }
}

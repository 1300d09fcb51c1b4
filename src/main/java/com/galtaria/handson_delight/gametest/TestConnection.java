/*
 * Round-trips a custom payload through the game's network encoding. A server-side Connection is
 * wired into an embedded Netty channel, and the payload is sent as a clientbound custom-payload
 * packet. The first written ByteBuf is taken as the frame, its length prefix is checked against
 * the remaining bytes, and the rest is decoded with the same clientbound play protocol. The
 * decoded copy is returned; the frame and the channel are released in finally blocks.
 */
package com.galtaria.handson_delight.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Sends a payload through a real connection pipeline into an embedded channel and decodes
 * the written frame again, the way the client would read it.
 */
final class TestConnection {
    private TestConnection() {
    }

    @SuppressWarnings("unchecked")
    static <T extends CustomPacketPayload> T sent(ServerLevel level, T payload) {
        // Payloads are encoded with the level's registries.
        Function<ByteBuf, RegistryFriendlyByteBuf> registries =
                RegistryFriendlyByteBuf.decorator(level.registryAccess());
        // One bound clientbound protocol serves both to encode on send and to decode the frame
        // below.
        ProtocolInfo<ClientGamePacketListener> play = GameProtocols.CLIENTBOUND_TEMPLATE.bind(registries);

        // SERVERBOUND is the direction this side receives, so it sends clientbound packets.
        var connection = new Connection(PacketFlow.SERVERBOUND);
        var channel = new EmbeddedChannel(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                Connection.configureSerialization(channel.pipeline(), PacketFlow.SERVERBOUND, false, null);
                connection.configurePacketHandler(channel.pipeline());
            }
        });
        try {
            // The outbound protocol is set before send so the packet is encoded with the play
            // codec.
            connection.setupOutboundProtocol(play);

            // The inbound side gets a player's listener, bound like a player's connection.
            var profile = new GameProfile(UUID.randomUUID(), "recipe_reader");
            var player = new ServerPlayer(level.getServer(), level, profile, ClientInformation.createDefault());
            var listener = new ServerGamePacketListenerImpl(
                    level.getServer(), connection, player, CommonListenerCookie.createInitial(profile, false));
            connection.setupInboundProtocol(GameProtocols.SERVERBOUND_TEMPLATE.bind(registries), listener);

            connection.send(new ClientboundCustomPayloadPacket(payload));
            ByteBuf frame = written(channel);
            try {
                // The frame starts with a VarInt length; any mismatch with the remaining bytes
                // means the frame is partial or has extra bytes.
                int size = VarInt.read(frame);
                if (size != frame.readableBytes()) {
                    throw new IllegalStateException("the frame of " + payload.type().id() + " is cut");
                }
                Packet<? super ClientGamePacketListener> decoded = play.codec().decode(frame);
                // Unchecked cast: the caller gets the decoded payload back as the type it sent.
                return (T) ((ClientboundCustomPayloadPacket) decoded).payload();
            } finally {
                frame.release();
            }
        } finally {
            channel.finishAndReleaseAll();
        }
    }

    /**
     * Drains outbound messages, skips anything that is not a ByteBuf, and returns the first
     * buffer; throws if none was written.
     */
    private static ByteBuf written(EmbeddedChannel channel) {
        for (Object message = channel.readOutbound(); message != null; message = channel.readOutbound()) {
            if (message instanceof ByteBuf buf) {
                return buf;
            }
        }
        throw new IllegalStateException("the connection wrote nothing");
    }
}

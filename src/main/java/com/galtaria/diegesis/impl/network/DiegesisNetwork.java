/*
 * Moves Diegesis packets between client and server inside two Minecraft custom payloads, ToServer
 * and ToClient. Their stream codecs write a packet's id byte and body, and read them back through
 * the readers in Packets. receiveOnServer passes a serverbound packet to the station manager of
 * the player's server. receiveOnClient passes a clientbound packet to the handler the client
 * installs through setClientHandler. toBytes and wrap turn bytes written with registry access into
 * arrays and back again.
 */
package com.galtaria.diegesis.impl.network;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.impl.server.StationManager;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Frames Diegesis's own protocol, defined in {@link Packets}, in Minecraft
 * payloads, one per direction, and hands received packets to the side that
 * handles them.
 */
public final class DiegesisNetwork {

    /** Version of the wire layout. */
    public static final String PROTOCOL_VERSION = "2";

    /**
     * Holds only static members and is never instantiated.
     */
    private DiegesisNetwork() {
    }

    /**
     * Hands a serverbound packet to the station manager of the player's server.
     */
    public static void receiveOnServer(ServerPlayer player, Packets.ClientPacket packet) {
        StationManager.get(player.server).handle(player, packet);
    }

    /**
     * Handler for clientbound packets; does nothing until the client installs one.
     */
    private static volatile Consumer<Packets.ServerPacket> clientHandler = packet -> {
    };

    /**
     * Installs the handler for clientbound packets.
     */
    public static void setClientHandler(Consumer<Packets.ServerPacket> handler) {
        // The field is volatile, so a handler installed from one thread is seen by the thread that
        // later calls receiveOnClient. Installing a handler replaces the previous one.
        clientHandler = handler;
    }

    /**
     * Delivers an already-decoded server message to whichever handler the client
     * has installed.
     */
    public static void receiveOnClient(Packets.ServerPacket packet) {
        // Until a handler is installed this calls the no-op default, so clientbound packets that
        // arrive that early are discarded.
        clientHandler.accept(packet);
    }

    /**
     * Runs the given writer against a buffer with registry access (see
     * {@link RegistryFriendlyByteBuf}) and returns the bytes it wrote.
     */
    public static byte[] toBytes(RegistryAccess registries, Consumer<RegistryFriendlyByteBuf> writer) {
        // Backed by a fresh, growable heap buffer; the bytes are copied out into an array before
        // the buffer is released.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            writer.accept(buf);
            // Only the bytes the writer produced are readable. For example, a writer that emits
            // one byte and then a 4-byte int yields a 5-byte array.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            // Released in finally, so the buffer is freed even when the writer throws; the
            // returned array does not depend on it.
            buf.release();
        }
    }

    /**
     * Wraps the array without copying it, so the array must not change while the buffer is read.
     * The returned buffer belongs to the caller.
     */
    public static RegistryFriendlyByteBuf wrap(byte[] bytes, RegistryAccess registries) {
        return new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries);
    }

    /**
     * Builds the codec for one of the two envelope records defined below: it
     * encodes by writing the wrapped packet and decodes by reading a packet and
     * wrapping it.
     */
    private static <P, T> StreamCodec<RegistryFriendlyByteBuf, T> codec(Function<RegistryFriendlyByteBuf, P> read,
            Function<P, T> wrap, Function<T, Packets.Packet> unwrap) {
        // Encoding goes through Packet.write, which puts the id byte before the body; that is the
        // layout readClient and readServer expect.
        return StreamCodec.of(
                (buf, payload) -> unwrap.apply(payload).write(buf),
                buf -> {
                    try {
                        // Any runtime failure from the reader lands in the catch below, including
                        // the exception for an unknown id.
                        return wrap.apply(read.apply(buf));
                    } catch (RuntimeException e) {
                        // Drop the rest of a malformed payload and hand back an
                        // empty envelope instead of letting the error propagate.
                        DiegesisMod.LOGGER.warn("Dropped a malformed Diegesis message", e);
                        buf.skipBytes(buf.readableBytes());
                        // The resulting envelope carries a null packet, so code that takes
                        // packet() from these records must expect null after a malformed payload.
                        return wrap.apply(null);
                    }
                });
    }

    /**
     * The two records below each carry one packet of {@link Packets}, one per
     * direction.
     */
    public record ToServer(Packets.ClientPacket packet) implements CustomPacketPayload {
        /**
         * Each direction has its own type id and codec, so the two records are registered and
         * decoded separately.
         */
        public static final Type<ToServer> TYPE = new Type<>(DiegesisMod.id("to_server"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ToServer> STREAM_CODEC =
                codec(Packets::readClient, ToServer::new, ToServer::packet);

        @Override
        public Type<ToServer> type() {
            return TYPE;
        }
    }

    public record ToClient(Packets.ServerPacket packet) implements CustomPacketPayload {
        public static final Type<ToClient> TYPE = new Type<>(DiegesisMod.id("to_client"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ToClient> STREAM_CODEC =
                codec(Packets::readServer, ToClient::new, ToClient::packet);

        @Override
        public Type<ToClient> type() {
            return TYPE;
        }
    }
}

// Stand-in for Fabric API's ServerPlayNetworking: only what this project calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels this server has receivers for. */
    public static Set<ResourceLocation> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** True once the player's client has registered the payload's channel. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Set<ResourceLocation> channels = player.connection == null ? null
                : ClientboundPlayChannelEvents.CHANNELS.get(player.connection);
        return channels != null && channels.contains(type.id());
    }

    /** The payload goes out on the player's connection, if it has one. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null) player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    /** The host's part: a payload from the player's client goes to the receiver of its type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, () -> player);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        ServerPlayer player();
    }
}

// Stand-in for Fabric API's play channel events (server side): only what this project calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ClientboundPlayChannelEvents {
    private ClientboundPlayChannelEvents() {}

    /** Channels each connected client said it can receive, read by {@link ServerPlayNetworking#canSend}. */
    static final Map<ServerGamePacketListenerImpl, Set<ResourceLocation>> CHANNELS = new ConcurrentHashMap<>();

    /** Fired when a client registers channels it can receive; the channels are recorded first. */
    public static final Event<Register> REGISTER = EventFactory.createArrayBacked(Register.class,
            callbacks -> (handler, sender, server, channels) -> {
                CHANNELS.computeIfAbsent(handler, h -> ConcurrentHashMap.newKeySet()).addAll(channels);
                for (Register callback : callbacks) callback.onChannelRegister(handler, sender, server, channels);
            });

    @FunctionalInterface
    public interface Register {
        void onChannelRegister(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server,
                List<ResourceLocation> channels);
    }
}

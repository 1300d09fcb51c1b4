// Stand-in for Fabric API's ServerPlayConnectionEvents: only what this project calls.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    /** Fired when a player's play connection closes; its registered channels are forgotten after the callbacks. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            callbacks -> (handler, server) -> {
                for (Disconnect callback : callbacks) callback.onPlayDisconnect(handler, server);
                ClientboundPlayChannelEvents.CHANNELS.remove(handler);
            });

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}

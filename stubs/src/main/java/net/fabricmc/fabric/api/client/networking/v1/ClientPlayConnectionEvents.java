// Stand-in for Fabric API's ClientPlayConnectionEvents: only what this project calls.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    /** Fired when the client's play connection closes. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            callbacks -> (handler, client) -> {
                for (Disconnect callback : callbacks) callback.onPlayDisconnect(handler, client);
            });

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}

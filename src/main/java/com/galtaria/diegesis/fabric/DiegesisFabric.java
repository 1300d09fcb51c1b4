/*
 * Connects the shared mod logic to Fabric's server events and gates its per-player announcement on
 * the client having registered the mod's channel. When a client registers that channel, its play
 * handler is queued in a concurrent set. At the end of each server tick, the set is drained and
 * each handler that is still the player's current connection gets its player announced to
 * DiegesisMod. After that, the mod's own tick runs. A disconnect removes a queued handler and
 * reports the logout, and a server stop empties the queue.
 */
package com.galtaria.diegesis.fabric;

import com.galtaria.diegesis.DiegesisMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class DiegesisFabric implements ModInitializer {

    /** Handlers whose client registered the channel, waiting to be announced on the next tick. */
    private static final Set<ServerGamePacketListenerImpl> READY =
            ConcurrentHashMap.newKeySet();

    @Override
    public void onInitialize() {
        DiegesisMod.init();
        FabricNetwork.register();

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Announce ready channels before the tick is handled.
            if (!READY.isEmpty()) {
                // Copying the set and then removing only the copied handlers, rather than clearing
                // it, keeps any handler added after the copy queued for the next tick.
                List<ServerGamePacketListenerImpl> ready = new ArrayList<>(READY);
                READY.removeAll(ready);
                for (ServerGamePacketListenerImpl handler : ready) {
                    // Skip connections that died or were replaced in the meantime.
                    if (handler.getPlayer().connection != handler
                            || handler.getPlayer().hasDisconnected()) {
                        continue;
                    }
                    // A handler that registered the channel more than once sits in the set only
                    // once, so each drain announces its player a single time.
                    DiegesisMod.onChannelReady(handler.getPlayer());
                }
            }
            DiegesisMod.onServerTick(server);
        });

        ClientboundPlayChannelEvents.REGISTER.register(
                (handler, sender, server, channels) -> {
                    if (channels.contains(FabricNetwork.channel())) {
                        // The set membership test compares against the clientbound payload id,
                        // because that is the channel the client says it can receive.
                        READY.add(handler);
                    }
                });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Removing the handler here stops a queued, now-dead handler from being announced; the
            // tick-time check still covers a disconnect that lands after the copy.
            READY.remove(handler);
            DiegesisMod.onPlayerLogout(handler.getPlayer());
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Nothing lingers into the next server session.
            READY.clear();
            DiegesisMod.onServerStopped(server);
        });
    }
}

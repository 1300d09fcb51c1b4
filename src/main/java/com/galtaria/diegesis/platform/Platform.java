/*
 * Common services supplied per mod loader: whether a mod is loaded, whether a player's client has
 * the diegesis channel, and sending a packet to one player. INSTANCE holds the one implementation
 * that load finds when the interface is first initialised.
 */
package com.galtaria.diegesis.platform;

import java.util.ServiceLoader;

import com.galtaria.diegesis.impl.network.Packets;

import net.minecraft.server.level.ServerPlayer;

/** Calls that each mod loader implements on its own. Implementations are found through {@code load}. */
public interface Platform {
    Platform INSTANCE = load(Platform.class);

    boolean isModLoaded(String modId);

    /** Whether the player's client can receive diegesis packets. */
    boolean hasChannel(ServerPlayer player);

    void send(ServerPlayer player, Packets.ServerPacket packet);

    /**
     * Searches with the interface's own class loader and keeps the first provider ServiceLoader
     * yields; any further providers are ignored.
     */
    static <T> T load(Class<T> impl) {
        return ServiceLoader.load(impl, impl.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + impl.getName() + " for this mod loader"));
    }
}

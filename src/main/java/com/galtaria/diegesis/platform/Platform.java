/*
 * Server-side services supplied per mod loader: whether a mod is loaded, whether a player's client
 * can receive the mod's packets, and sending them. INSTANCE holds the one implementation that load
 * finds when the interface is first initialised.
 */
package com.galtaria.diegesis.platform;

import com.galtaria.diegesis.impl.network.Packets;

import java.util.ServiceLoader;

import net.minecraft.server.level.ServerPlayer;

/** Calls that each mod loader implements on its own. Implementations are found through {@code load}. */
public interface Platform {
	Platform INSTANCE = load(Platform.class);

	boolean isModLoaded(String modId);

	/** True once the player's client has the mod's channel. */
	boolean hasChannel(ServerPlayer player);

	void send(ServerPlayer player, Packets.ServerPacket packet);

	/**
	 * Searches with the interface's own class loader and keeps the first provider ServiceLoader
	 * yields; any further providers are ignored.
	 */
	static <T> T load(Class<T> type) {
		return ServiceLoader.load(type, type.getClassLoader())
			.findFirst()
			.orElseThrow(() -> new IllegalStateException("No " + type.getName() + " for this mod loader"));
	}
}

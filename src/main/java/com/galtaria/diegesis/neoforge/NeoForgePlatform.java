/*
 * Implements the Platform seams on NeoForge: mod presence comes from ModList, the channel check
 * and sending go through NeoForgeNetwork.
 */
package com.galtaria.diegesis.neoforge;

import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.platform.Platform;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/** The NeoForge implementation of {@link Platform}. */
public final class NeoForgePlatform implements Platform {

	@Override
	public boolean isModLoaded(String modId) {
		return ModList.get().isLoaded(modId);
	}

	@Override
	public boolean hasChannel(ServerPlayer player) {
		return NeoForgeNetwork.canSend(player);
	}

	@Override
	public void send(ServerPlayer player, Packets.ServerPacket packet) {
		NeoForgeNetwork.send(player, packet);
	}
}

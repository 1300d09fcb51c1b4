/*
 * Common entry point of the mod. It runs the shared setup, registers the network payloads on the
 * mod bus, and forwards server ticks, player login and logout, and server shutdown from the game
 * bus into DiegesisMod.
 */
package com.galtaria.diegesis.neoforge;

import com.galtaria.diegesis.DiegesisMod;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("diegesis")
public final class DiegesisNeoForge {

	public DiegesisNeoForge(IEventBus modBus) {
		DiegesisMod.init();
		modBus.addListener(NeoForgeNetwork::register);

		IEventBus bus = NeoForge.EVENT_BUS;
		bus.addListener(ServerTickEvent.Post.class, event -> DiegesisMod.onServerTick(event.getServer()));
		bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
			// Only server-side players are passed on, so a client-side login entity never reaches
			// DiegesisMod.onChannelReady.
			if (event.getEntity() instanceof ServerPlayer player)
				DiegesisMod.onChannelReady(player);
		});
		bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
			if (event.getEntity() instanceof ServerPlayer player)
				DiegesisMod.onPlayerLogout(player);
		});
		bus.addListener(ServerStoppedEvent.class, event -> DiegesisMod.onServerStopped(event.getServer()));
	}
}

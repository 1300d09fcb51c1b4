/*
 * Carries Diegesis packets over NeoForge payloads, with one payload type for each direction.
 * register wires the decoded packets to DiegesisNetwork.receiveOnServer and receiveOnClient.
 * canSend and serverHasChannel check whether the other side negotiated the channel before the
 * matching send method is used.
 */
package com.galtaria.diegesis.neoforge;

import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.network.Packets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

final class NeoForgeNetwork {
	private NeoForgeNetwork() {}

	static void register(RegisterPayloadHandlersEvent event) {
		// optional() lets a peer without these payloads still connect, which is why sending is
		// guarded by the channel checks below.
		PayloadRegistrar registrar = event.registrar("2").optional();
		registrar.playToServer(DiegesisNetwork.ToServer.TYPE, DiegesisNetwork.ToServer.STREAM_CODEC, (payload, context) -> {
			// Payloads that decoded to a null packet are dropped, and server handling also
			// requires the sender to be a ServerPlayer.
			if (payload.packet() != null && context.player() instanceof ServerPlayer player)
				DiegesisNetwork.receiveOnServer(player, payload.packet());
		});
		registrar.playToClient(DiegesisNetwork.ToClient.TYPE, DiegesisNetwork.ToClient.STREAM_CODEC, (payload, context) -> {
			if (payload.packet() != null)
				DiegesisNetwork.receiveOnClient(payload.packet());
		});
	}

	/**
	 * The checks are short-circuited in order, so a missing connection or network channel returns
	 * false before hasChannel is reached.
	 */
	static boolean canSend(ServerPlayer player) {
		return player.connection != null
			&& player.connection.getConnection().channel() != null
			&& player.connection.hasChannel(DiegesisNetwork.ToClient.TYPE);
	}

	static void send(ServerPlayer player, Packets.ServerPacket packet) {
		PacketDistributor.sendToPlayer(player, new DiegesisNetwork.ToClient(packet));
	}

	static boolean serverHasChannel() {
		// The connection is null while the client is not connected to a server, which gives false.
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		return connection != null && connection.hasChannel(DiegesisNetwork.ToServer.TYPE);
	}

	static void sendToServer(Packets.ClientPacket packet) {
		PacketDistributor.sendToServer(new DiegesisNetwork.ToServer(packet));
	}
}

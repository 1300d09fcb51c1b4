// Stand-in for NeoForge's PacketDistributor: only what this project calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Payloads to a player go out on its connection, if it has one; no server runs here for the client's. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) return;
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload more : payloads) player.connection.send(new ClientboundCustomPayloadPacket(more));
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
    }
}

// Stand-in for NeoForge's PacketDistributor: only what this project calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** No peer runs here: payloads go nowhere. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
    }
}

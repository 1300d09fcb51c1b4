/*
 * Wires the mod's two payload types into Fabric networking and hands received packets to
 * DiegesisNetwork. DiegesisFabric calls register during common init to register both payload types
 * with their codecs and the server receiver. DiegesisFabricClient calls registerClient for the
 * client receiver, which relies on the clientbound type registered here. The other methods are
 * thin send and channel-check wrappers used by the platform classes.
 */
package com.galtaria.diegesis.fabric;

import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.network.Packets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Fabric network plumbing.
 */
final class FabricNetwork {

    private FabricNetwork() {}

    static void register() {
        // Both directions are registered from common init, so both sides know both payload types
        // before any receiver is added or any packet is sent.
        PayloadTypeRegistry.serverboundPlay()
                .register(DiegesisNetwork.ToServer.TYPE, DiegesisNetwork.ToServer.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay()
                .register(DiegesisNetwork.ToClient.TYPE, DiegesisNetwork.ToClient.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(DiegesisNetwork.ToServer.TYPE,
                (payload, context) -> {
                    // Payloads without a packet are dropped.
                    if (payload.packet() != null) {
                        // context.player() is the ServerPlayer whose client sent the payload.
                        DiegesisNetwork.receiveOnServer(context.player(), payload.packet());
                    }
                });
    }

    static void registerClient() {
        ClientPlayNetworking.registerGlobalReceiver(DiegesisNetwork.ToClient.TYPE,
                (payload, context) -> {
                    if (payload.packet() != null) {
                        DiegesisNetwork.receiveOnClient(payload.packet());
                    }
                });
    }

    /** The channel id the server readiness gate watches for (see {@link DiegesisFabric}). */
    static ResourceLocation channel() {
        return DiegesisNetwork.ToClient.TYPE.id();
    }

    static boolean canSend(ServerPlayer player) {
        // True only after that player's client has registered the clientbound channel.
        return ServerPlayNetworking.canSend(player, DiegesisNetwork.ToClient.TYPE);
    }

    static void send(ServerPlayer player, Packets.ServerPacket packet) {
        // send does no channel check of its own; canSend is the separate test for that.
        ServerPlayNetworking.send(player, new DiegesisNetwork.ToClient(packet));
    }

    static boolean serverHasChannel() {
        // True only once the server has registered the serverbound channel for this connection.
        return ClientPlayNetworking.canSend(DiegesisNetwork.ToServer.TYPE);
    }

    static void sendToServer(Packets.ClientPacket packet) {
        ClientPlayNetworking.send(new DiegesisNetwork.ToServer(packet));
    }
}

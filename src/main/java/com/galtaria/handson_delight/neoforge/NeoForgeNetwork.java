/*
 * Registers the board dishes and kitchen recipes channels and uses the first as a presence check.
 * send pushes BoardDishes.payload() and the kitchen recipes only to players whose connection
 * reports that channel, and the platform
 * layer reads present and hasBoard to learn what the client supports. register must run during
 * payload handler registration for either check to give true.
 */
package com.galtaria.handson_delight.neoforge;

import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.assembly.BoardDishes;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The channels are optional, so either side may lack the mod. {@link #present} checks whether the
 * player's connection has the dishes channel; the no-board channel is registered on dedicated
 * servers and on clients with the cutting board disabled, so {@link #hasBoard} is true when the
 * client has the mod but not that channel.
 */
final class NeoForgeNetwork {
    /**
     * Version handed to the registrar for both channels.
     */
    private static final String VERSION = "1";

    private NeoForgeNetwork() {}

    static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets a connection go ahead when the other side lacks these channels;
        // hasChannel then reports them as missing.
        var registrar = event.registrar(VERSION).optional();
        registrar.playToClient(BoardDishes.Payload.TYPE, BoardDishes.Payload.CODEC, (payload, context) ->
                BoardDishes.receive(payload));
        registrar.playToClient(KitchenRecipes.Payload.TYPE, KitchenRecipes.Payload.CODEC, (payload, context) ->
                KitchenRecipes.receive(payload));
        // The NoBoard handler does nothing on receipt; registering the channel is itself the
        // signal hasBoard reads.
        if (FMLEnvironment.dist.isDedicatedServer() || !HandsOnConfig.cuttingBoard()) {
            registrar.playToClient(BoardDishes.NoBoard.TYPE, BoardDishes.NoBoard.CODEC, (payload, context) -> {});
        }
    }

    static boolean present(ServerPlayer player) {
        var connection = player.connection.getConnection();
        // A connection that is absent or has no channel counts as lacking the mod, which keeps
        // hasChannel from being asked.
        return connection != null && connection.channel() != null
                && player.connection.hasChannel(BoardDishes.Payload.TYPE);
    }

    static boolean hasBoard(ServerPlayer player) {
        return present(player) && !player.connection.hasChannel(BoardDishes.NoBoard.TYPE);
    }

    static void send(ServerPlayer player) {
        if (player.connection != null && present(player)) {
            PacketDistributor.sendToPlayer(player, BoardDishes.payload());
            // The kitchen recipes follow the board dishes, as on Fabric.
            PacketDistributor.sendToPlayer(player, KitchenRecipes.payload(player.serverLevel()));
        }
    }
}

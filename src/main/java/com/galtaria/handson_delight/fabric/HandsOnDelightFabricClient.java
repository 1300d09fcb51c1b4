/*
 * Runs the client-side setup, installs the pot model plugin and attaches handlers for the server's
 * payloads. BoardDishes and KitchenRecipes payloads are always handed to their receive methods.
 * The NoBoard payload only gets an empty handler, and only when the cutting board is switched off.
 * A disconnect hook lets the client code drop whatever it held for the session.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.assembly.BoardDishes;
import com.galtaria.handson_delight.client.HandsOnDelightClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Fabric's client entry point: the client setup, the pot models and the
 * receivers of the server's payloads.
 */
public final class HandsOnDelightFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        HandsOnDelightClient.init();

        PotModels.register();

        // The network context is ignored and only the payload is handed on.
        ClientPlayNetworking.registerGlobalReceiver(BoardDishes.Payload.TYPE,
                (payload, context) -> BoardDishes.receive(payload));
        ClientPlayNetworking.registerGlobalReceiver(KitchenRecipes.Payload.TYPE,
                (payload, context) -> KitchenRecipes.receive(payload));
        // With the cutting board on, no receiver is registered here for NoBoard.
        if (!HandsOnConfig.cuttingBoard()) {
            // Without the cutting board the payload is accepted and ignored.
            ClientPlayNetworking.registerGlobalReceiver(BoardDishes.NoBoard.TYPE,
                    (payload, context) -> { });
        }

        // Runs on every disconnect from a play session, so session-scoped client data is cleared
        // before the next login.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                HandsOnDelightClient.loggedOut());
    }
}

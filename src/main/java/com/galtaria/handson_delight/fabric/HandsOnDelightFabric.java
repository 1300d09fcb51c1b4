/*
 * Initializes the shared mod code and declares the three clientbound play payloads. The client
 * entry point registers its receivers against these same TYPE keys.
 */
package com.galtaria.handson_delight.fabric;

import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.KitchenRecipes;
import com.galtaria.handson_delight.assembly.BoardDishes;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Fabric's entry point: initializes the mod and registers the payloads the
 * server sends to the client.
 */
public final class HandsOnDelightFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // The common setup runs before any payload types are registered.
        HandsOnDelight.init();

        // All three types are registered regardless of config. Each TYPE is bound to its CODEC, so
        // both sides encode and decode it the same way.
        PayloadTypeRegistry.clientboundPlay().register(
                BoardDishes.Payload.TYPE, BoardDishes.Payload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                BoardDishes.NoBoard.TYPE, BoardDishes.NoBoard.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                KitchenRecipes.Payload.TYPE, KitchenRecipes.Payload.CODEC);
    }
}

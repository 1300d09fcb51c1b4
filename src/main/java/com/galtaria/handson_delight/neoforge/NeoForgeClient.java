/*
 * Runs the shared client init, then forwards every client logout from the game event bus to
 * HandsOnDelightClient.loggedOut.
 */
package com.galtaria.handson_delight.neoforge;

import com.galtaria.handson_delight.client.HandsOnDelightClient;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

final class NeoForgeClient {
    private NeoForgeClient() {}

    static void init() {
        HandsOnDelightClient.init();
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                event -> HandsOnDelightClient.loggedOut());
    }
}

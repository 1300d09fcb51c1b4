/*
 * Drives the Fabric side of the mod through Fabric API's own event invokers, with no running game.
 * One test builds the class that the mod's fabric.mod.json names as its main entrypoint and runs
 * onInitialize. It then fires a channel-register event, an end-tick event and a disconnect event
 * at a TickingStation, and checks the logic's tick count and the manager's active count. The other
 * test scans every fabric.mod.json on the test class path and builds each fabric-gametest class it
 * lists.
 */
package com.galtaria.diegesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.server.StationManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("fabric")
class DiegesisFabricTest {
    @Test
    void theMainEntrypointHandsServerTicksAndLogoutsToTheStations() throws Exception {
        ((ModInitializer) entrypoint("main").getDeclaredConstructor().newInstance()).onInitialize();
        TickingStation world = new TickingStation();
        // The client says it can receive the mod's channel, so the station may open.
        ClientboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(new ServerGamePacketListenerImpl(world.player),
                null, world.server, List.of(DiegesisNetwork.ToClient.TYPE.id()));
        assertTrue(Diegesis.open(world.player, world.pos));

        // One end of server tick advances the open station once, so the logic's counter goes from
        // 0 to 1.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(world.server);
        assertEquals(1, world.ticks);
        // Leaving the game leaves the station, which then ends.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(world.player.connection, world.server);
        assertEquals(0, StationManager.get(world.server).activeCount());
    }

    /** Fabric API's game test module can create every class a mod names as a fabric-gametest entrypoint. */
    @Test
    void everyFabricGameTestEntrypointCanBeCreated() throws Exception {
        // getResources yields one URL for each jar or directory that holds a fabric.mod.json, so
        // the descriptors of other mods on the class path are checked too.
        for (URL url : Collections.list(DiegesisFabricTest.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                // Descriptors with no entrypoints object, or with no game-test entry in it, are
                // skipped.
                if (entrypoints == null || !entrypoints.has("fabric-gametest")) continue;
                for (var name : entrypoints.getAsJsonArray("fabric-gametest")) {
                    // getConstructor needs a public no-argument constructor; a missing class or a
                    // constructor that throws fails the test.
                    Class.forName(name.getAsString()).getConstructor().newInstance();
                }
            }
        }
    }

    /** The class the diegesis fabric.mod.json names as the first entrypoint of a kind. */
    private static Class<?> entrypoint(String kind) throws Exception {
        for (URL url : Collections.list(DiegesisFabricTest.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                // Only the descriptor whose id equals MOD_ID counts; kind must be present under
                // its entrypoints, and index 0 picks the first class listed.
                if (mod.get("id").getAsString().equals(Diegesis.MOD_ID)) {
                    return Class.forName(mod.getAsJsonObject("entrypoints").getAsJsonArray(kind).get(0).getAsString());
                }
            }
        }
        throw new AssertionError("no fabric.mod.json for " + Diegesis.MOD_ID);
    }
}

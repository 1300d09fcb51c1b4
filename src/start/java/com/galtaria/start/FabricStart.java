/*
 * Fabric's part of the start: reads each fabric.mod.json on the class path, creates every "main"
 * entry point and calls onInitialize, then every "client" entry point and onInitializeClient, and
 * hands the game's server events to the Fabric API events the mods registered with and the server's
 * payloads to the client's receivers.
 */
package com.galtaria.start;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class FabricStart extends Start {

    @Override
    protected void load() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricStart.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // All mods' main entry points run before any client one, as Fabric Loader does.
        for (JsonObject mod : mods) {
            for (Object entry : entryPoints(mod, "main")) ((ModInitializer) entry).onInitialize();
        }
        for (JsonObject mod : mods) {
            for (Object entry : entryPoints(mod, "client")) ((ClientModInitializer) entry).onInitializeClient();
        }
    }

    private List<Object> entryPoints(JsonObject mod, String kind) {
        List<Object> created = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        JsonArray names = all == null ? null : all.getAsJsonArray(kind);
        if (names == null) return created;
        for (var name : names) {
            String line = "fabric: " + mod.get("id").getAsString() + " " + kind + " " + name.getAsString();
            try {
                created.add(Class.forName(name.getAsString()).getConstructor().newInstance());
                say(line);
            } catch (ClassNotFoundException e) {
                say(line + ": not in the build");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + name.getAsString(), e);
            }
        }
        return created;
    }

    @Override
    protected void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    protected void connect(ServerGamePacketListenerImpl connection) {
        // The client says which channels it has receivers for.
        ClientboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(connection, null, server,
                List.copyOf(ClientPlayNetworking.getGlobalReceivers()));
    }

    @Override
    protected void receive(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.receive(player, payload);
    }

    @Override
    protected void toClient(CustomPacketPayload payload) {
        ClientPlayNetworking.receive(payload);
    }

    @Override
    protected void leave(ServerGamePacketListenerImpl connection) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, server);
    }

    @Override
    protected void stop() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}

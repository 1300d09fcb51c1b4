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
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;


import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.BlockStateResolver;
import net.fabricmc.fabric.api.client.model.loading.v1.ExtraModelKey;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.SimpleUnbakedExtraModel;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ClientboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;


public final class FabricStart extends Start {
    /** The structure a Fabric game test without a template of its own runs in. */
    private static final String EMPTY_STRUCTURE = "fabric-gametest-api-v1:empty";

    /** Each fabric.mod.json on the class path. */
    private final List<JsonObject> mods = new ArrayList<>();

    @Override
    protected void load() {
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
        // The client's resources load, read by the reload listeners the mods registered.
        ((ReloadableResourceManager) Minecraft.getInstance().getResourceManager()).createReload(List.of());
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

    /** Each mod's "fabric-gametest" entry points, created, and their @GameTest methods, as Fabric API registers them. */
    @Override
    protected List<GameTests.Case> gameTests() {
        List<GameTests.Case> tests = new ArrayList<>();
        for (JsonObject mod : mods) {
            for (Object entry : entryPoints(mod, "fabric-gametest")) {
                Method[] methods = entry.getClass().getDeclaredMethods();
                Arrays.sort(methods, Comparator.comparing(Method::getName));
                for (Method method : methods) {
                    GameTest test = method.getAnnotation(GameTest.class);
                    if (test == null) continue;
                    String name = mod.get("id").getAsString() + ":" + entry.getClass().getSimpleName().toLowerCase() + "." + method.getName().toLowerCase();
                    tests.add(new GameTests.Case(name, test.template().isEmpty() ? EMPTY_STRUCTURE : test.template(), entry, method));
                }
            }
        }
        return tests;
    }

    /**
     * The client's model load as Fabric API runs it: each registered model loading plugin gets a
     * context, and the block state resolvers registered with it give the models of their blocks' states.
     */
    public Map<BlockState, UnbakedModel> loadModels() {
        Map<BlockState, UnbakedModel> models = new HashMap<>();
        ModelLoadingPlugin.Context context = new ModelLoadingPlugin.Context() {
            @Override
            public <T> void addModel(ExtraModelKey<T> key, SimpleUnbakedExtraModel<T> model) {
                // Extra models are baked by the game's model manager, which draws nothing here.
            }

            @Override
            public void registerBlockStateResolver(Block block, BlockStateResolver resolver) {
                resolver.resolveBlockStates(models::put);
            }
        };
        ModelLoadingPlugin.PLUGINS.forEach(plugin -> plugin.initialize(context));
        return models;
    }

    @Override
    protected void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    protected void startClientTick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(Minecraft.getInstance());
    }

    @Override
    protected void endClientTick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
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
    protected void drawLevel(PoseStack poseStack, Matrix4f view, Matrix4f projection, Camera camera) {
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override public PoseStack poseStack() { return poseStack; }
            @Override public Matrix4f positionMatrix() { return view; }
            @Override public Matrix4f projectionMatrix() { return projection; }
        });
    }

    @Override
    protected void toClient(CustomPacketPayload payload) {
        ClientPlayNetworking.receive(payload);
    }

    @Override
    protected CommandDispatcher<?> clientCommands() {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        return dispatcher;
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

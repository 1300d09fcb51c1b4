/*
 * The game's part of the start, the same on both loaders. A server with one level starts and
 * ticks, a player joins, a Farmer's Delight cooking pot stands in the level, the player uses it
 * (the client's right-click arrives as an open request), puts an ingredient in through a station
 * action, the server ticks, the player leaves and the server stops. Each step prints one line with
 * what the mods' code returned. The loader's part, reading the metadata, creating the entry points
 * and handing the game's events to what the mods registered, is FabricStart's and NeoForgeStart's.
 */
package com.galtaria.start;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.impl.server.StationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import vectorwing.farmersdelight.common.block.CookingPotBlock;

public abstract class Start {
    private static final BlockPos POT = new BlockPos(0, 64, 0);

    protected final MinecraftServer server = new MinecraftServer();
    protected final ServerLevel level = new ServerLevel(server, RegistryAccess.EMPTY);
    private final List<String> lines = new ArrayList<>();
    private int seen;
    private ServerPlayer player;
    private ServerGamePacketListenerImpl connection;

    /** Runs the start for the loader named first: "fabric" or "neoforge". */
    public static void main(String[] args) {
        MixinHost.run(args[0]);
    }

    /** Reads the loader's metadata and creates the mods' entry points, as the loader would. */
    protected abstract void load();

    /** Hands the end of a server tick to the mods. */
    protected abstract void tick();

    /** The player's client connects and says what it can receive. */
    protected abstract void connect(ServerGamePacketListenerImpl connection);

    /** The player has joined the server's player list. */
    protected void joined(ServerGamePacketListenerImpl connection) {
    }

    /** A payload from the player's client, handed to the mods' registered receiver. */
    protected abstract void receive(ServerPlayer player, CustomPacketPayload payload);

    protected abstract void leave(ServerGamePacketListenerImpl connection);

    /** Hands the level pass of the client's frame, once entities are drawn, to the mods. */
    protected abstract void drawLevel(PoseStack poseStack, Matrix4f view, Matrix4f projection, Camera camera);

    protected abstract void stop();

    /** The start's own play: the cooking pot is used and takes an apple. */
    public List<String> run() {
        return play(start -> {
            place(POT, "farmersdelight:cooking_pot", new CookingPotBlock());
            say("player used the pot: " + use(POT));
            player.inventoryMenu.setCarried(new ItemStack(Items.APPLE));
            say("player put an apple in: " + act(POT, new StationAction.Click(
                    new StationAction.Target.Station(SlotRef.of("ingredients", 0)), 0, StationAction.ClickKind.PICKUP))
                    + ", " + StationManager.get(server).active(level, POT)
                    .map(station -> "station slots " + Arrays.toString(station.state().getItems("ingredients")))
                    .orElse("no station open") + ", carried " + player.inventoryMenu.getCarried());
            serverTick();
            say("server ticked: tick " + server.getTickCount() + ", sent " + sent());
        });
    }

    /**
     * Starts the loader and the server, lets the player join, plays the scenario and ends the game:
     * the player leaves and the server stops. Returns every line printed.
     */
    public List<String> play(Consumer<Start> scenario) {
        begin();
        scenario.accept(this);
        leave(connection);
        say("player left: sent " + sent());
        stop();
        say("server stopped");
        return lines;
    }

    private void begin() {
        load();
        say("server started: level " + level.dimension().location());
        serverTick();
        say("server ticked: tick " + server.getTickCount());

        player = new ServerPlayer(server, level);
        player.setPos(POT.getX() + 0.5, POT.getY(), POT.getZ() + 2.5);
        level.addFreshEntity(player);
        connection = new ServerGamePacketListenerImpl(player);
        connect(connection);
        server.getPlayerList().placeNewPlayer(connection.getConnection(), player, null);
        joined(connection);
        serverTick();
        say("player joined: sent " + sent());

        // The player's client: its level mirrors the server's blocks, its connection carries payloads to the server.
        Minecraft client = Minecraft.getInstance();
        client.level = new ClientLevel(RegistryAccess.EMPTY);
        client.player = new LocalPlayer(client.level, new ClientPacketListener() {
            @Override
            public void send(Packet<?> packet) {
                if (packet instanceof ServerboundCustomPayloadPacket(CustomPacketPayload payload)) receive(player, payload);
            }

            @Override
            public boolean hasChannel(CustomPacketPayload.Type<?> type) {
                return connection.hasChannel(type);
            }
        });
        client.player.setPos(player.position().x, player.position().y, player.position().z);
        client.gameMode = new MultiPlayerGameMode();
    }

    // The steps a scenario takes.

    public ServerPlayer player() {
        return player;
    }

    public ServerLevel level() {
        return level;
    }

    /**
     * Registers the block under its id (once; a block already under the id is kept) and sets it at
     * {@code pos} in the server's level and in the client's, where an entity block makes its block entity.
     */
    public BlockState place(BlockPos pos, String id, Block block) {
        ResourceLocation key = ResourceLocation.parse(id);
        if (!BuiltInRegistries.BLOCK.containsKey(key)) Registry.register(BuiltInRegistries.BLOCK, key, block);
        BlockState state = BuiltInRegistries.BLOCK.get(key).defaultBlockState();
        level.setBlock(pos, state, 3);
        Minecraft.getInstance().level.setBlock(pos, state, 3);
        say(id + " placed at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        return state;
    }

    /** The player's right-click on the block's top face through the client; its result and what was sent. */
    public String use(BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false);
        return attempt(() -> client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, hit)) + ", sent " + sent();
    }

    /** A station action from the player's client, as diegesis's client sends it; what was sent back. */
    public String act(BlockPos pos, StationAction action) {
        return attempt(() -> {
            receive(player, new DiegesisNetwork.ToServer(new Packets.Action(pos, action)));
            return "sent " + sent();
        });
    }

    /** Replaces the recipes of the server's level and of the client's, as a data pack reload sends them. */
    public void recipes(List<RecipeHolder<?>> recipes) {
        level.getRecipeManager().replaceRecipes(recipes);
        Minecraft.getInstance().level.getRecipeManager().replaceRecipes(recipes);
    }

    /**
     * One frame of the player's client, as the game draws it: the camera is set up at the player's
     * eyes (where diegesis's focus moves it) and the level is drawn from it, in the window's
     * perspective.
     */
    public void frame() {
        Minecraft client = Minecraft.getInstance();
        Camera camera = client.gameRenderer.getMainCamera();
        camera.setup(client.level, client.player, false, false, 1f);
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(client.gameRenderer.getFov(camera, 1f, true)),
                (float) client.getWindow().getWidth() / client.getWindow().getHeight(), 0.05f, 1000f);
        drawLevel(new PoseStack(), view, projection, camera);
    }

    /** A number of server ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) serverTick();
    }

    /** What a step returned; as in the game, a handler that throws is logged and the game goes on. */
    private static String attempt(Supplier<?> step) {
        try {
            return String.valueOf(step.get());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "failed (" + e.getClass().getSimpleName() + ")";
        }
    }

    private void serverTick() {
        server.tick();
        level.tick();
        tick();
    }

    /** The payloads sent to the player since the last look, by what they carry. */
    public String sent() {
        List<String> names = new ArrayList<>();
        for (var packet : connection.sent().subList(seen, connection.sent().size())) {
            if (!(packet instanceof ClientboundCustomPayloadPacket(CustomPacketPayload payload))) {
                names.add(packet.getClass().getSimpleName());
            } else {
                names.add(payload instanceof DiegesisNetwork.ToClient toClient
                        ? toClient.packet().getClass().getSimpleName() : payload.type().id().toString());
            }
        }
        seen = connection.sent().size();
        return names.isEmpty() ? "nothing" : String.join(", ", names);
    }

    public void say(String line) {
        lines.add(line);
        System.out.println(line);
    }
}

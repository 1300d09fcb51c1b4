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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import vectorwing.farmersdelight.common.block.CookingPotBlock;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;

public abstract class Start {
    private static final BlockPos POT = new BlockPos(0, 64, 0);

    protected final MinecraftServer server = new MinecraftServer();
    protected final ServerLevel level = new ServerLevel(server, RegistryAccess.EMPTY);
    private final List<String> lines = new ArrayList<>();
    private int seen;

    /** Runs the start for the loader named first: "fabric" or "neoforge". */
    public static void main(String[] args) {
        MixinHost.run(args[0]);
    }

    /** Reads the loader's metadata and creates the mods' entry points, as the loader would. */
    protected abstract void load();

    /** Hands the end of a server tick to the mods. */
    protected abstract void tick();

    /** The player's client has connected and said what it can receive. */
    protected abstract void join(ServerGamePacketListenerImpl connection);

    /** A payload from the player's client, handed to the mods' registered receiver. */
    protected abstract void receive(ServerPlayer player, CustomPacketPayload payload);

    protected abstract void leave(ServerGamePacketListenerImpl connection);

    protected abstract void stop();

    public List<String> run() {
        load();
        say("server started: level " + level.dimension().location());
        serverTick();
        say("server ticked: tick " + server.getTickCount());

        ServerPlayer player = new ServerPlayer(server, level);
        player.setPos(POT.getX() + 0.5, POT.getY(), POT.getZ() + 2.5);
        level.addFreshEntity(player);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(player);
        join(connection);
        serverTick();
        say("player joined: sent " + sent(connection));

        // Farmer's Delight's pot, as the game holds it: the block under its id, its block entity.
        BlockState pot = Registry.register(BuiltInRegistries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("farmersdelight", "cooking_pot"), new CookingPotBlock()).defaultBlockState();
        level.setBlock(POT, pot, 3);
        level.setBlockEntity(new CookingPotBlockEntity(POT, pot));
        say("cooking pot placed at " + POT.getX() + " " + POT.getY() + " " + POT.getZ());

        say("player used the pot: " + fromClient(player, new Packets.Open(POT)) + "sent " + sent(connection));

        player.inventoryMenu.setCarried(new ItemStack(Items.APPLE));
        say("player put an apple in: " + fromClient(player, new Packets.Action(POT, new StationAction.Click(
                new StationAction.Target.Station(SlotRef.of("ingredients", 0)), 0, StationAction.ClickKind.PICKUP)))
                + StationManager.get(server).active(level, POT)
                .map(station -> "station slots " + Arrays.toString(station.state().getItems("ingredients")))
                .orElse("no station open") + ", carried " + player.inventoryMenu.getCarried());

        serverTick();
        say("server ticked: tick " + server.getTickCount() + ", sent " + sent(connection));
        leave(connection);
        say("player left: sent " + sent(connection));
        stop();
        say("server stopped");
        return lines;
    }

    /**
     * The player's client sends a packet; as on a server, a handler that throws is logged and the
     * game goes on.
     */
    private String fromClient(ServerPlayer player, Packets.ClientPacket packet) {
        try {
            receive(player, new DiegesisNetwork.ToServer(packet));
            return "";
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "failed (" + e.getClass().getSimpleName() + "), ";
        }
    }

    private void serverTick() {
        server.tick();
        level.tick();
        tick();
    }

    /** The payloads sent to the player since the last look, by what they carry. */
    private String sent(ServerGamePacketListenerImpl connection) {
        List<String> names = new ArrayList<>();
        for (var packet : connection.sent().subList(seen, connection.sent().size())) {
            CustomPacketPayload payload = ((ClientboundCustomPayloadPacket) packet).payload();
            names.add(payload instanceof DiegesisNetwork.ToClient toClient
                    ? toClient.packet().getClass().getSimpleName() : payload.type().id().toString());
        }
        seen = connection.sent().size();
        return names.isEmpty() ? "nothing" : String.join(", ", names);
    }

    protected void say(String line) {
        lines.add(line);
        System.out.println(line);
    }
}

/*
 * The game's part of the start, the same on both loaders. A server with one level starts (its
 * recipes read from the data packs on the class path) and ticks, a player joins (and is sent the
 * board dishes), a Farmer's Delight cooking pot stands in the level, the player uses it
 * (the client's right-click arrives as an open request), puts an ingredient in through a station
 * action, the server ticks, the player leaves and the server stops. After each step the client reads
 * what the server sent it. Each step prints one line with what the mods' code returned. The loader's part, reading the metadata, creating the entry points
 * and handing the game's events to what the mods registered, is FabricStart's and NeoForgeStart's.
 */
package com.galtaria.start;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.ClientStations;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.impl.server.StationManager;
import com.galtaria.handson_delight.assembly.BoardDishes;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

import vectorwing.farmersdelight.common.block.CookingPotBlock;
import vectorwing.farmersdelight.common.registry.ModBlocks;
import vectorwing.farmersdelight.common.registry.ModItems;

public abstract class Start {
    /** Where the start's pot stands and the tests set their stations: the player joins 2.5 blocks from it, within reach. */
    public static final BlockPos AT = new BlockPos(0, 64, 0);

    protected final MinecraftServer server = new MinecraftServer();
    protected final ServerLevel level = new ServerLevel(server, RegistryAccess.EMPTY);
    private final List<String> lines = new ArrayList<>();
    private int seen;
    /** How many of the packets sent to the player its client has read. */
    private int delivered;
    private ServerPlayer player;
    private ServerGamePacketListenerImpl connection;

    /** Runs the start for the loader named first: "fabric" or "neoforge"; with "gametests" after it, the game tests it finds. */
    public static void main(String[] args) {
        if (args.length > 1 && args[1].equals("gametests")) MixinHost.play(args[0], GameTests.class.getName());
        else MixinHost.run(args[0]);
    }

    /** Reads the loader's metadata and creates the mods' entry points, as the loader would. */
    protected abstract void load();

    /** Hands the end of a server tick to the mods. */
    protected abstract void tick();

    /** Hands the start of a client tick, before its level ticks, to the mods. */
    protected abstract void startClientTick();

    /** Hands the end of a client tick, after its level ticked, to the mods. */
    protected abstract void endClientTick();

    /** The player's client connects and says what it can receive. */
    protected abstract void connect(ServerGamePacketListenerImpl connection);

    /** The player has joined the server's player list. */
    protected void joined(ServerGamePacketListenerImpl connection) {
    }

    /** A payload from the player's client, handed to the mods' registered receiver. */
    protected abstract void receive(ServerPlayer player, CustomPacketPayload payload);

    /** A payload from the server, handed to the receiver the mods registered on the client. */
    protected abstract void toClient(CustomPacketPayload payload);

    protected abstract void leave(ServerGamePacketListenerImpl connection);

    /** Hands the level pass of the client's frame, once entities are drawn, to the mods. */
    protected abstract void drawLevel(PoseStack poseStack, Matrix4f view, Matrix4f projection, Camera camera);

    /** The client's commands, registered by the mods as the loader has them when the client joins. */
    protected abstract CommandDispatcher<?> clientCommands();

    protected abstract void stop();

    /** The game tests the loader finds in the loaded mods. */
    protected abstract List<GameTests.Case> gameTests();

    /** The start's own play: the cooking pot is used and takes an apple. */
    public List<String> run() {
        return play(start -> {
            place(AT, "farmersdelight:cooking_pot", new CookingPotBlock());
            say("player used the pot: " + use(AT));
            FocusController focus = FocusController.get();
            say("client shows: focus " + (focus.isActive() ? "active on " + focus.station().pos().getX() + " "
                    + focus.station().pos().getY() + " " + focus.station().pos().getZ()
                    + (focus.station().isFocused() ? ", confirmed" : ", unconfirmed") : "inactive"));
            player.inventoryMenu.setCarried(new ItemStack(Items.APPLE));
            say("player put an apple in: " + act(AT, new StationAction.Click(
                    new StationAction.Target.Station(SlotRef.of("ingredients", 0)), 0, StationAction.ClickKind.PICKUP))
                    + ", " + StationManager.get(server).active(level, AT)
                    .map(station -> "station slots " + Arrays.toString(station.state().getItems("ingredients")))
                    .orElse("no station open") + ", carried " + player.inventoryMenu.getCarried());
            ClientStation shown = ClientStations.get().at(AT);
            say("client shows: " + (shown == null ? "no station"
                    : "station slots " + Arrays.toString(shown.state().getItems("ingredients"))));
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
        quit(player);
        say("player left: sent " + sent());
        stop();
        say("server stopped");
        return lines;
    }

    private void begin() {
        // The game's own blocks, items, recipe types and serializers are registered before any mod loads.
        Bootstrap.bootStrap();
        // Farmer's Delight, which handson_delight depends on, registers its blocks and items as it loads.
        ModBlocks.register();
        ModItems.register();
        load();
        // The server reads its data packs (the mods' data on the class path) once the mods are loaded.
        server.reloadResources();
        say("server started: level " + level.dimension().location() + ", " + server.getRecipeManager().getRecipes().size() + " recipes");
        serverTick();
        say("server ticked: tick " + server.getTickCount());

        player = enter();
        connection = player.connection;
        serverTick();
        List<BoardDishes.Payload> books = payloads(BoardDishes.Payload.class);
        say("player was sent " + (books.isEmpty() ? "no board-dish book"
                : books.getLast().book().getList("dishes", Tag.TAG_COMPOUND).size() + " board dishes"));
        say("player joined: sent " + sent());

        // The player's client: its level mirrors the server's blocks, its connection carries payloads and menu closes to the server.
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener toServer = new ClientPacketListener() {
            @Override
            public void send(Packet<?> packet) {
                if (packet instanceof ServerboundCustomPayloadPacket(CustomPacketPayload payload)) receive(player, payload);
                else if (packet instanceof ServerboundContainerClosePacket close) connection.handleContainerClose(close);
            }

            @Override
            public boolean hasChannel(CustomPacketPayload.Type<?> type) {
                return connection.hasChannel(type);
            }
        };
        client.level = new ClientLevel(toServer, RegistryAccess.EMPTY);
        client.player = new LocalPlayer(client.level, toServer);
        client.player.setPos(player.position().x, player.position().y, player.position().z);
        client.gameMode = new MultiPlayerGameMode() {
            /** The click goes on to the server's menu of that id, which takes it too and sends the client what changed. */
            @Override
            public void handleInventoryMouseClick(int containerId, int slot, int button, ClickType type, Player clicking) {
                super.handleInventoryMouseClick(containerId, slot, button, type, clicking);
                AbstractContainerMenu served = player.containerMenu;
                if (served.containerId != containerId) return;
                served.clicked(slot, button, type, player);
                served.broadcastChanges();
                deliver();
            }
        };
        deliver();
        clientTick();
    }

    /** A player connects beside the pot, its client agreeing on the channels, and joins the player list. */
    private ServerPlayer enter() {
        return enter(new ServerPlayer(server, level), true);
    }

    /** The player connects beside the pot, its client agreeing on the channels if it has the mods, and joins the player list. */
    private ServerPlayer enter(ServerPlayer joining, boolean withMods) {
        joining.setPos(AT.getX() + 0.5, AT.getY(), AT.getZ() + 2.5);
        level.addFreshEntity(joining);
        ServerGamePacketListenerImpl joined = new ServerGamePacketListenerImpl(joining);
        if (withMods) connect(joined);
        server.getPlayerList().placeNewPlayer(joined.getConnection(), joining, null);
        joined(joined);
        return joining;
    }

    // The steps a scenario takes.

    /** Another player joins where the first one did, and the server ticks; what it is sent is on its connection. */
    public ServerPlayer join() {
        return join(new GameProfile(UUID.randomUUID(), "player"));
    }

    /** Another player joins whose client has none of the mods, so it agrees on none of their channels, and the server ticks. */
    public ServerPlayer joinWithoutTheMods() {
        ServerPlayer other = enter(new ServerPlayer(server, level), false);
        serverTick();
        return other;
    }

    /** The player of that profile joins (again, the server reading back what it saved of it), its client with the mods, and the server ticks. */
    public ServerPlayer join(GameProfile profile) {
        ServerPlayer other = enter(new ServerPlayer(server, level, profile, ClientInformation.createDefault()), true);
        serverTick();
        return other;
    }

    /** That player leaves the game: the loader tells the mods, then the player list saves it and takes it out of the level. */
    public void quit(ServerPlayer other) {
        leave(other.connection);
        server.getPlayerList().remove(other);
    }

    /** The player moves, on the server and in its client. */
    public void move(double x, double y, double z) {
        player.setPos(x, y, z);
        Minecraft.getInstance().player.setPos(x, y, z);
    }

    /** The player starts or stops sneaking, on the server and in its client. */
    public void sneak(boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        Minecraft.getInstance().player.setShiftKeyDown(sneaking);
    }

    public ServerPlayer player() {
        return player;
    }

    public ServerLevel level() {
        return level;
    }

    /**
     * Registers the block under its id (once; a block already under the id is kept) and sets it at
     * {@code pos} in the server's level and at once in the client's, where an entity block makes its
     * block entity; the server's block update brings the same block (and its block entity's data) to
     * the client at the next tick, as for any block changed in a loaded chunk.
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
        return use(pos, Vec3.atCenterOf(pos));
    }

    /** The player's right-click on the block's top face at the point {@code at}, as {@link #use(BlockPos)}. */
    public String use(BlockPos pos, Vec3 at) {
        Minecraft client = Minecraft.getInstance();
        BlockHitResult hit = new BlockHitResult(at, Direction.UP, pos, false);
        String result = attempt(() -> {
            InteractionResult used = client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, hit);
            // A use the client leaves to the game is sent to the server, whose game mode goes on with it.
            return used == InteractionResult.PASS ? used + ", server " + serverUse(player, hit) : used;
        });
        deliver();
        return result + ", sent " + sent();
    }

    /** A right-click on the block's top face by a player whose client has none of the mods: it goes straight to the server. */
    public String use(ServerPlayer from, BlockPos pos) {
        return attempt(() -> serverUse(from, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false))) + ", sent " + sent();
    }

    /**
     * The server's game mode using the held item on a block: the block's use with the item, on a
     * pass its use without one (main hand only), then the item's own use on the block; a sneaking
     * player holding something goes straight to the item.
     */
    private static InteractionResult serverUse(ServerPlayer user, BlockHitResult hit) {
        ItemStack held = user.getMainHandItem();
        BlockState state = user.level().getBlockState(hit.getBlockPos());
        if (!user.isSecondaryUseActive() || held.isEmpty() && user.getOffhandItem().isEmpty()) {
            ItemInteractionResult withItem = state.getBlock().useItemOn(held, state, user.level(), hit.getBlockPos(), user, InteractionHand.MAIN_HAND, hit);
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult without = state.getBlock().useWithoutItem(state, user.level(), hit.getBlockPos(), user, hit);
                if (without != InteractionResult.PASS && without != InteractionResult.FAIL) return without;
            } else if (withItem != ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION) {
                return InteractionResult.valueOf(withItem.name());
            }
        }
        return held.isEmpty() ? InteractionResult.PASS : held.getItem().useOn(new UseOnContext(user, InteractionHand.MAIN_HAND, hit));
    }

    /** The player holds the stack in its main hand, on the server and in its client, as the game keeps them alike. */
    public void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    /** A station action from the player's client, as diegesis's client sends it; what was sent back. */
    public String act(BlockPos pos, StationAction action) {
        return request(player, new Packets.Action(pos, action));
    }

    /** A diegesis packet (open, close, action, presence) from a player's client; what was sent back to the first player. */
    public String request(ServerPlayer from, Packets.ClientPacket packet) {
        return attempt(() -> {
            receive(from, new DiegesisNetwork.ToServer(packet));
            deliver();
            return "sent " + sent();
        });
    }

    /** The player presses Esc on the open screen, as the game hands it a key (the focus screen hands the station back); what was sent. */
    public String escape() {
        return attempt(() -> {
            if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            return "sent " + sent();
        });
    }

    /** Replaces the server's recipes and sends them to the player's client, as a data pack reload sends them. */
    public void recipes(List<RecipeHolder<?>> recipes) {
        level.getRecipeManager().replaceRecipes(recipes);
        connection.send(new ClientboundUpdateRecipesPacket(level.getRecipeManager().getRecipes()));
        deliver();
    }

    /**
     * One frame of the player's client, as the game draws it: the camera is set up at the player's
     * eyes (where diegesis's focus moves it) and the level is drawn from it, in the window's
     * perspective, then the HUD over it.
     */
    public void frame() {
        Minecraft client = Minecraft.getInstance();
        Camera camera = client.gameRenderer.getMainCamera();
        camera.setup(client.level, client.player, false, false, 1f);
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(client.gameRenderer.getFov(camera, 1f, true)),
                (float) client.getWindow().getWidth() / client.getWindow().getHeight(), 0.05f, 1000f);
        drawBlockEntities(client, camera);
        drawLevel(new PoseStack(), view, projection, camera);
        client.gui.render(new GuiGraphics(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight()), client.getTimer());
    }

    /** The block entities in the chunks within four of the camera's, each through the dispatcher as the game's level renderer draws them. */
    private static void drawBlockEntities(Minecraft client, Camera camera) {
        int x = (int) Math.floor(camera.getPosition().x) >> 4, z = (int) Math.floor(camera.getPosition().z) >> 4;
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++)
                for (BlockEntity entity : client.level.getChunkSource().getChunk(x + dx, z + dz, false).getBlockEntities().values())
                    client.getBlockEntityRenderDispatcher().render(entity, 1f, new PoseStack(), client.renderBuffers().bufferSource());
    }

    /** The player types a client command (without its slash); what it returned. */
    public String command(String line) {
        return attempt(() -> {
            try {
                return clientCommands().execute(line, null);
            } catch (CommandSyntaxException e) {
                return e.getMessage();
            }
        });
    }

    /** A number of server ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) serverTick();
    }

    /** A number of ticks as the game's loop runs them in time: each tick is followed, 50 ms on, by a frame the client draws. */
    public void live(int ticks) {
        for (int i = 0; i < ticks; i++) {
            serverTick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            frame();
        }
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
        if (Minecraft.getInstance().player != null) {
            deliver();
            clientTick();
        }
    }

    /**
     * The client's tick: the loader's start of the tick, then its level runs the client tickers of its block
     * entities and animates the blocks around the player, then the loader's end of the tick.
     */
    private void clientTick() {
        Minecraft client = Minecraft.getInstance();
        startClientTick();
        client.level.tick();
        Vec3 at = client.player.position();
        client.level.animateTick((int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
        endClientTick();
    }

    /**
     * The client reads what the server sent since it last read: each payload goes to the client's receiver,
     * a menu's opening, closing, slots and carried stack, a block update, a block entity's data and the recipes to its connection.
     */
    private void deliver() {
        List<Packet<?>> all = connection.sent();
        while (delivered < all.size()) {
            Packet<?> packet = all.get(delivered++);
            if (packet instanceof ClientboundCustomPayloadPacket(CustomPacketPayload payload)) {
                String failed = attempt(() -> {
                    toClient(payload);
                    return "";
                });
                if (!failed.isEmpty()) say("client received " + payload.type().id() + ": " + failed);
            } else if (packet instanceof ClientboundOpenScreenPacket open) {
                Minecraft.getInstance().getConnection().handleOpenScreen(open);
            } else if (packet instanceof ClientboundContainerClosePacket close) {
                Minecraft.getInstance().getConnection().handleContainerClose(close);
            } else if (packet instanceof ClientboundContainerSetContentPacket content) {
                Minecraft.getInstance().getConnection().handleContainerContent(content);
            } else if (packet instanceof ClientboundContainerSetSlotPacket slot) {
                Minecraft.getInstance().getConnection().handleContainerSetSlot(slot);
            } else if (packet instanceof ClientboundBlockUpdatePacket update) {
                Minecraft.getInstance().getConnection().handleBlockUpdate(update);
            } else if (packet instanceof ClientboundBlockEntityDataPacket data) {
                Minecraft.getInstance().getConnection().handleBlockEntityData(data);
            } else if (packet instanceof ClientboundUpdateRecipesPacket recipes) {
                Minecraft.getInstance().getConnection().handleUpdateRecipes(recipes);
            }
        }
    }

    /** The payloads of one kind sent to the player so far, oldest first. */
    public <T extends CustomPacketPayload> List<T> payloads(Class<T> type) {
        return payloads(player, type);
    }

    /** The payloads of one kind sent to that player so far, oldest first. */
    public <T extends CustomPacketPayload> List<T> payloads(ServerPlayer to, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (var packet : to.connection.sent()) {
            if (packet instanceof ClientboundCustomPayloadPacket(CustomPacketPayload payload) && type.isInstance(payload)) {
                found.add(type.cast(payload));
            }
        }
        return found;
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

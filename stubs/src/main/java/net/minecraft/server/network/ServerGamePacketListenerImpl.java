// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this project calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's play connection on the server. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();
    private final Connection connection;
    /** The payload channels negotiated with the client (NeoForge). */
    private final Set<ResourceLocation> channels = new HashSet<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this(player.server, new Connection(PacketFlow.SERVERBOUND), player, null);
    }

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.player = player;
        this.connection = connection;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** The packets sent to this player so far. */
    public List<Packet<?>> sent() {
        return sent;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Connection getConnection() {
        return connection;
    }

    /** NeoForge's check that the client negotiated the payload's channel. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    /** The host's part: the channels the client agreed on while connecting. */
    public void negotiated(Collection<ResourceLocation> ids) {
        channels.addAll(ids);
    }

    /** The client closed its menu: the player's open menu is removed and the player is back at its inventory's. */
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        player.doCloseContainer();
    }
}

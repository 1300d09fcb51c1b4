// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this project calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's play connection on the server. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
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
}

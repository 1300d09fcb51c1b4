// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this project calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** A player's play connection on the server. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}

// Stand-in for Minecraft's MinecraftServer: only what this project calls.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

/** A server; it ticks when told. */
public class MinecraftServer {
    private int tickCount;
    private final PlayerList playerList = new PlayerList();

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void tick() {
        tickCount++;
    }
}

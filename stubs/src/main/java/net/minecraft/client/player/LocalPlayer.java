// Stand-in for Minecraft's LocalPlayer: only what this project calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.stats.StatsCounter;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.connection = connection;
    }

    /**
     * Made fresh here; the game passes it into the constructor.
     */
    private final StatsCounter stats = new StatsCounter();

    public StatsCounter getStats() {
        return stats;
    }
}

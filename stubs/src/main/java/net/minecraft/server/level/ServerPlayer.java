// Stand-in for Minecraft's ServerPlayer: only what this project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, Level level) {
        super(level);
        this.server = server;
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        this(server, level);
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }
}

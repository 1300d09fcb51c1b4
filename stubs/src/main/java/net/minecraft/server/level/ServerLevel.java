// Stand-in for Minecraft's ServerLevel: only what this project calls.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** A level on the server. */
public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        return entities().stream().filter(e -> e instanceof ServerPlayer && !e.isRemoved()).map(e -> (ServerPlayer) e).toList();
    }

    public MinecraftServer getServer() {
        return server;
    }
}

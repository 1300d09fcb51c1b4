// Stand-in for Minecraft's ServerPlayer: only what this project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player on the server. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final GameProfile profile;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level);
        this.server = server;
        this.profile = profile;
        setUUID(profile.getId());
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }
}

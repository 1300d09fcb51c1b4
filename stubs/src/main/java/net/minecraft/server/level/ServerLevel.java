// Stand-in for Minecraft's ServerLevel: only what this project calls.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(RegistryAccess registries) {
        this(null, registries);
    }

    public ServerLevel(MinecraftServer server, RegistryAccess registries) {
        super(registries, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The server's recipes, or the level's own when it has no server. */
    @Override
    public RecipeManager getRecipeManager() {
        return server == null ? super.getRecipeManager() : server.getRecipeManager();
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        return entities().stream().filter(e -> e instanceof ServerPlayer p && p.isAlive()).map(e -> (ServerPlayer) e).toList();
    }
}

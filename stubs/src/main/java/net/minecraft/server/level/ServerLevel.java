// Stand-in for Minecraft's ServerLevel: only what this project calls.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** The positions whose block or block entity changed since the level last sent its changes. */
    private final Set<BlockPos> changed = new LinkedHashSet<>();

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

    /** The change is kept until the level's next tick sends it. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {
        changed.add(pos.immutable());
    }

    /**
     * As the game's chunk source does at the start of the level's tick, sends each changed block to the
     * players in the level (a block update, then its block entity's update packet if it gives one), then
     * ticks the level and its players.
     */
    @Override
    public void tick() {
        for (BlockPos pos : changed) {
            BlockEntity entity = getBlockEntity(pos);
            Packet<?> data = entity == null ? null : entity.getUpdatePacket();
            for (ServerPlayer player : players()) {
                if (player.connection == null) continue;
                player.connection.send(new ClientboundBlockUpdatePacket(pos, getBlockState(pos)));
                if (data != null) player.connection.send(data);
            }
        }
        changed.clear();
        super.tick();
        for (ServerPlayer player : players()) player.tick();
    }
}

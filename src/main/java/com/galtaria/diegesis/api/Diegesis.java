/*
 * Public server-side facade. Builder and registration calls pass straight to the static
 * StationRegistry, and lookups by id or by block state return Optional results from it. Opening,
 * closing and active-station queries go to the StationManager of the player's or level's server.
 * Types are expected to be registered during mod init, before any station is opened.
 */
package com.galtaria.diegesis.api;

import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.StationRegistry;
import com.galtaria.diegesis.impl.server.StationManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-side entry point. Register station types at mod init
 * ({@link #register}).
 */
public final class Diegesis {
    public static final String MOD_ID = "diegesis";

    private Diegesis() {}

    public static StationType.Builder station(ResourceLocation id) {
        return StationType.builder(id);
    }

    public static StationType register(StationType type) {
        // Returns whatever StationRegistry.register hands back rather than the argument, so
        // callers should use the returned type.
        return StationRegistry.register(type);
    }

    public static Optional<StationType> stationType(ResourceLocation id) {
        return StationRegistry.byId(id);
    }

    public static Optional<StationType> stationFor(BlockState state) {
        return StationRegistry.find(state);
    }

    /**
     * Server side: open the station at {@code pos} for {@code player}.
     *
     * @return whether it opened.
     */
    public static boolean open(ServerPlayer player, BlockPos pos) {
        // The boolean comes straight from the manager; false means the station at pos was not
        // opened for this player.
        return StationManager.get(player.server).open(player, pos);
    }

    /** Server side: close {@code player}'s open station. */
    public static void close(ServerPlayer player) {
        // Always passes true as the second argument to StationManager.close.
        StationManager.get(player.server).close(player, true);
    }

    /** The context of the active station at {@code pos}, if any. */
    public static Optional<StationContext> activeStation(ServerLevel level, BlockPos pos) {
        // Goes through the level's own server, so a caller needs only a level and a position, not
        // a player.
        return StationManager.get(level.getServer()).active(level, pos);
    }
}

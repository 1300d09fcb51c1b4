/*
 * Sets up the fixture that both loader tests share. It registers a station type under the id
 * ticking and places its block at the origin in a fresh level, with a player standing beside it.
 * Tests read the logic's progress through the ticks field.
 */
package com.galtaria.diegesis;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

/** A server with one station block, whose logic counts its ticks, and a player next to it. */
final class TickingStation {
    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = new ServerLevel(server, RegistryAccess.EMPTY);
    final BlockPos pos = new BlockPos(0, 0, 0);
    final ServerPlayer player = new ServerPlayer(server, level);
    int ticks;

    TickingStation() {
        Block block = new Block();
        // The logic factory ignores its argument and returns a new counting logic each time it is
        // called.
        Diegesis.station(DiegesisMod.id("ticking")).blocks(block).logic(station -> new StationLogic() {
            @Override
            public void tick(StationContext station) {
                ticks++;
            }
        }).register();
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        // Stands the player at the block's x centre, two blocks along z from the block's centre at
        // (0.5, 0, 0.5).
        player.setPos(0.5, 0, 2.5);
        level.addFreshEntity(player);
    }
}

/*
 * Common startup and server lifecycle glue. init installs Sable sub-level support only when the
 * platform reports that mod as loaded. The server hooks forward ticks, a player's channel becoming
 * ready, logouts and server stop to the per-server StationManager, reached through
 * StationManager.get.
 */
package com.galtaria.diegesis;

import com.mojang.logging.LogUtils;
import com.galtaria.diegesis.impl.SableSubLevels;
import com.galtaria.diegesis.impl.server.StationManager;
import com.galtaria.diegesis.platform.Platform;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** Common entry point. */
public final class DiegesisMod {
    public static final Logger LOGGER = LogUtils.getLogger();

    private DiegesisMod() {}

    public static ResourceLocation id(String path) {
        // Every id the mod builds lives in the "diegesis" namespace, the same string as
        // Diegesis.MOD_ID.
        return ResourceLocation.fromNamespaceAndPath("diegesis", path);
    }

    /** Common init. */
    public static void init() {
        // Sable support is only installed when Sable is present.
        if (Platform.INSTANCE.isModLoaded("sable")) {
            SableSubLevels.install();
        }
        LOGGER.debug("Diegesis ready");
    }

    // Server hooks.

    public static void onServerTick(MinecraftServer server) {
        StationManager.get(server).tick();
    }

    public static void onChannelReady(ServerPlayer player) {
        // Sends the station types to this one player only, from the channel-ready hook rather than
        // from login.
        StationManager.get(player.server).sendStationTypes(player);
    }

    public static void onPlayerLogout(ServerPlayer player) {
        StationManager.get(player.server).onLogout(player);
    }

    public static void onServerStopped(MinecraftServer server) {
        // Stop goes through a static StationManager call taking the server, unlike the other
        // hooks, which first fetch the manager with get.
        StationManager.onServerStopped(server);
    }
}

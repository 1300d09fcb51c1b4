/*
 * Implements the Platform seams on Fabric: mod presence comes from FabricLoader, the channel check
 * and sending go through FabricNetwork.
 */
package com.galtaria.diegesis.fabric;

import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.platform.Platform;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

/** The Fabric implementation of {@link Platform}. */
public final class FabricPlatform implements Platform {

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean hasChannel(ServerPlayer player) {
        return FabricNetwork.canSend(player);
    }

    @Override
    public void send(ServerPlayer player, Packets.ServerPacket packet) {
        FabricNetwork.send(player, packet);
    }
}

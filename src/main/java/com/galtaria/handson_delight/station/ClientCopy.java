/*
 * Sends a block entity's current update packet to one server-side player, so that player's client
 * refreshes its copy of the entity.
 */
package com.galtaria.handson_delight.station;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Resends a block entity's update packet to a single player, from the server side only. */
public final class ClientCopy {
    private ClientCopy() {}

    public static void resend(BlockEntity entity, Player player) {
        if (!(player instanceof ServerPlayer target)) return;
        // Nothing is sent from a client-side level or for an entity without a level.
        if (entity == null || entity.getLevel() == null || entity.getLevel().isClientSide()) return;
        Packet<ClientGamePacketListener> packet = entity.getUpdatePacket();
        // A null packet means the entity offers no update, so nothing is sent.
        if (packet != null) target.connection.send(packet);
    }
}

// Stand-in for NeoForge's OnDatapackSyncEvent: only what this project calls.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

/**
 * Posted when data packs are synced to one player, or to the whole list when the player is null;
 * no listener here reads which.
 */
public class OnDatapackSyncEvent extends Event {
    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
    }
}

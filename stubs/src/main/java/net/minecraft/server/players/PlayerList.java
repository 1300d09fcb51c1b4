// Stand-in for Minecraft's PlayerList: only what this project calls; the players a server has let in.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** A player joins on its play connection: its inventory menu is bound to its client, it is sent the server's recipes and listed. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.initInventoryMenu();
        player.connection.send(new ClientboundUpdateRecipesPacket(player.serverLevel().getRecipeManager().getRecipes()));
        players.add(player);
    }

    /** A player logs out: it is taken out of its level and off the list. */
    public void remove(ServerPlayer player) {
        player.level().entities().remove(player);
        player.discard();
        players.remove(player);
    }

    /** After a data pack reload: every player is sent the tags, then the server's recipes. */
    public void reloadResources() {
        ClientboundUpdateTagsPacket tags = new ClientboundUpdateTagsPacket();
        for (ServerPlayer player : players) {
            player.connection.send(tags);
            player.connection.send(new ClientboundUpdateRecipesPacket(player.serverLevel().getRecipeManager().getRecipes()));
        }
    }
}

// Stand-in for Minecraft's PlayerList: only what this project calls; the players a server has let in.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    /** What the world saved of each player who left, by its profile's id: its recipe book. */
    private final Map<UUID, CompoundTag> saved = new HashMap<>();

    /**
     * A player joins on its play connection: what was saved of it is read back, its inventory menu is
     * bound to its client, it is sent the server's recipes and its recipe book, and listed.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        CompoundTag book = saved.get(player.getGameProfile().getId());
        if (book != null) player.getRecipeBook().fromNbt(book, player.server.getRecipeManager());
        player.initInventoryMenu();
        player.connection.send(new ClientboundUpdateRecipesPacket(player.serverLevel().getRecipeManager().getRecipes()));
        player.getRecipeBook().sendInitialRecipeBook(player);
        players.add(player);
    }

    /** After a data pack reload: every player is sent the tags, then the server's recipes. */
    public void reloadResources() {
        ClientboundUpdateTagsPacket tags = new ClientboundUpdateTagsPacket();
        for (ServerPlayer player : players) {
            player.connection.send(tags);
            player.connection.send(new ClientboundUpdateRecipesPacket(player.serverLevel().getRecipeManager().getRecipes()));
        }
    }

    /** A player logs out: what it has is saved, it is taken out of its level and off the list. */
    public void remove(ServerPlayer player) {
        saved.put(player.getGameProfile().getId(), player.getRecipeBook().toNbt());
        player.level().entities().remove(player);
        player.discard();
        players.remove(player);
    }
}

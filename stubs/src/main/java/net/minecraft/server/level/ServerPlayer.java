// Stand-in for Minecraft's ServerPlayer: only what this project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();

    private GameType gameMode = GameType.SURVIVAL;
    /** The id of the last menu opened. */
    private int containerCounter;
    /** Sends a menu's slots and carried stack on the player's connection. */
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried) {
            connection.send(new ClientboundContainerSetContentPacket(menu.containerId, items, carried));
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(ClientboundContainerSetSlotPacket.CARRIED_ID, -1, stack));
        }
    };

    public ServerPlayer(MinecraftServer server, Level level) {
        super(level);
        this.server = server;
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, BlockPos.ZERO, 0, profile);
        this.server = server;
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(stat, amount);
    }

    /** Switches the game mode; creative players build instantly. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        return true;
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    /** Learns the recipes, as crafting one teaches it; the count is of those new to the book. */
    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        return recipeBook.addRecipes(recipes, this);
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** The joined player's inventory menu sends its changes to the player's client. */
    public void initInventoryMenu() {
        inventoryMenu.setSynchronizer(synchronizer);
    }

    /** Opens the provider's menu under the next container id as the player's open menu and tells its client, to which the menu then sends its changes. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        containerMenu = provider.createMenu(++containerCounter, getInventory(), this);
        connection.send(new ClientboundOpenScreenPacket(containerCounter, containerMenu.getType()));
        containerMenu.setSynchronizer(synchronizer);
        return OptionalInt.of(containerCounter);
    }

    /** The player's server tick: its open menu sends its client what changed, or, no longer valid, is closed. */
    public void tick() {
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }

    /** The server closes the open menu: the client is told, and the menu removed. */
    public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket());
        doCloseContainer();
    }

    /** The open menu is removed and the player is back at its inventory's, which takes what the open one last sent the client for the same slots. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        inventoryMenu.transferState(containerMenu);
        containerMenu = inventoryMenu;
    }
}

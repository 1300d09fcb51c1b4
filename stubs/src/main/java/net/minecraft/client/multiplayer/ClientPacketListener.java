// Stand-in for Minecraft's ClientPacketListener: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The client's connection; with no server here, packets go nowhere. */
public class ClientPacketListener implements ClientGamePacketListener {
    /** The recipes the server sent. */
    private final RecipeManager recipes = new RecipeManager(RegistryAccess.EMPTY);

    public void send(Packet<?> packet) {
    }

    /** NeoForge's check that the server negotiated the payload's channel; no server is here. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return false;
    }

    /** The server opened a menu; the screen itself is the game's, not rebuilt here. */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, Minecraft.getInstance());
    }

    /** The server closed the open menu: the player is back at its inventory's, and the screen closes. */
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, Minecraft.getInstance());
        Minecraft.getInstance().player.containerMenu = Minecraft.getInstance().player.inventoryMenu;
        Minecraft.getInstance().setScreen(null);
    }

    /** The server sent every slot of a menu and the carried stack: the player's menu of that id takes them. */
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, Minecraft.getInstance());
        AbstractContainerMenu menu = menu(packet.getContainerId());
        if (menu != null) menu.initializeContents(packet.getItems(), packet.getCarriedItem());
    }

    /** The server sent one slot of a menu, or the carried stack (container id -1): the player's menu of that id takes it. */
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, Minecraft.getInstance());
        AbstractContainerMenu menu = menu(packet.getContainerId());
        if (packet.getContainerId() == ClientboundContainerSetSlotPacket.CARRIED_ID) Minecraft.getInstance().player.containerMenu.setCarried(packet.getItem());
        else if (menu != null) menu.setItem(packet.getSlot(), packet.getItem());
    }

    /** The player's menu of that id: its inventory's (0) or the open one; none for another id. */
    private static AbstractContainerMenu menu(int containerId) {
        Player player = Minecraft.getInstance().player;
        return containerId == 0 ? player.inventoryMenu : containerId == player.containerMenu.containerId ? player.containerMenu : null;
    }

    /** The server changed a block: the client's level sets it, making or keeping its block entity. */
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, Minecraft.getInstance());
        Minecraft.getInstance().level.setBlock(packet.getPos(), packet.getBlockState(), 19);
    }

    /** The server sent a block entity's update tag: the client's block entity there loads it, unless it is empty. */
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, Minecraft.getInstance());
        BlockEntity entity = Minecraft.getInstance().level.getBlockEntity(packet.getPos());
        if (entity != null && !packet.getTag().isEmpty()) entity.loadWithComponents(packet.getTag(), Minecraft.getInstance().level.registryAccess());
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    /** The server sent its recipes, at the join and after a reload: they replace the ones held. */
    public void handleUpdateRecipes(ClientboundUpdateRecipesPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, Minecraft.getInstance());
        recipes.replaceRecipes(packet.recipes());
    }
}

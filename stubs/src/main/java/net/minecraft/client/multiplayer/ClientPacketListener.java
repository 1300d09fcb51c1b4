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
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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

    /** The server closed the open menu. */
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, Minecraft.getInstance());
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

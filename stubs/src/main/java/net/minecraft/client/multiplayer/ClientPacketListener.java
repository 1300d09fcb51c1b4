// Stand-in for Minecraft's ClientPacketListener: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.crafting.RecipeManager;

/** The client's connection; with no server here, packets go nowhere. */
public class ClientPacketListener {
    /** The recipes the server sent. */
    private final RecipeManager recipes = new RecipeManager();

    public void send(Packet<?> packet) {
    }

    /** NeoForge's check that the server negotiated the payload's channel; no server is here. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return false;
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }
}

// Stand-in for Minecraft's ClientboundRecipePacket: only the whole book a player's client is sent as it joins.
package net.minecraft.network.protocol.game;

import java.util.Collection;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** The ids of the recipes the player's book holds, sent whole as the player joins. */
public record ClientboundRecipePacket(State state, Collection<ResourceLocation> recipes) implements Packet<ClientGamePacketListener> {
    public enum State {
        INIT
    }
}

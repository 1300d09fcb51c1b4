// Stand-in for Minecraft's ClientboundUpdateRecipesPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The server's recipes, sent to a player as it joins. */
public record ClientboundUpdateRecipesPacket(Collection<RecipeHolder<?>> recipes) implements Packet<ClientGamePacketListener> {
}

// Stand-in for Minecraft's ClientboundContainerClosePacket: the project only receives it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server closes the open menu. */
public class ClientboundContainerClosePacket implements Packet<ClientGamePacketListener> {
}

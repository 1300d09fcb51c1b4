// Stand-in for Minecraft's ClientboundContainerClosePacket: the project only receives it.
package net.minecraft.network.protocol.game;

/** The server closes the open menu. */
public class ClientboundContainerClosePacket {
}

// Stand-in for Minecraft's ServerGamePacketListener: only what this project calls.
package net.minecraft.network.protocol.game;

/** The server's side of the play protocol. */
public interface ServerGamePacketListener {
}

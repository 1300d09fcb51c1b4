// Stand-in for Minecraft's ClientGamePacketListener: only what this project calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}

// Stand-in for Minecraft's PacketListener: only what this project calls.
package net.minecraft.network;

/** What handles the packets of one connection. */
public interface PacketListener {
}

// Stand-in for Minecraft's Packet: only what this project calls.
package net.minecraft.network.protocol;

/** A message between client and server. */
public interface Packet<T> {
}

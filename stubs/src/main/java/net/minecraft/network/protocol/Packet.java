// Stand-in for Minecraft's Packet: only what this project calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}

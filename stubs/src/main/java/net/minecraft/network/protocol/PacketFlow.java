// Stand-in for Minecraft's PacketFlow: only what this project calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}

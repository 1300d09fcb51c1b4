// Stand-in for Minecraft's CustomPacketPayload: only what this project calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}

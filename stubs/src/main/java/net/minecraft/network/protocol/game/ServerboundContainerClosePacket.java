// Stand-in for Minecraft's ServerboundContainerClosePacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {
}

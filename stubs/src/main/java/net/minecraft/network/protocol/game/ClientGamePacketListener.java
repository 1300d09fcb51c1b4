// Stand-in for Minecraft's ClientGamePacketListener: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}

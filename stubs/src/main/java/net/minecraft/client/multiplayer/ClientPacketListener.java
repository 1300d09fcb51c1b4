// Stand-in for Minecraft's ClientPacketListener: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;

/** The client's connection; with no server here, packets go nowhere. */
public class ClientPacketListener {
    public void send(Packet<?> packet) {
    }
}

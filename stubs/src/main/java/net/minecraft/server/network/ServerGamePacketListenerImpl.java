// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this project calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** The packets sent to this player so far. */
    public List<Packet<?>> sent() {
        return sent;
    }
}

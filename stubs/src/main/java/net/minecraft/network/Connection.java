// Stand-in for Minecraft's Connection: only what this project calls.
package net.minecraft.network;

import io.netty.channel.Channel;

import net.minecraft.network.protocol.PacketFlow;

/** The network connection behind a packet listener; no netty channel is opened here. */
public class Connection {
    private final PacketFlow receiving;
    private Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** The netty channel, null until one is opened. */
    public Channel channel() {
        return channel;
    }
}

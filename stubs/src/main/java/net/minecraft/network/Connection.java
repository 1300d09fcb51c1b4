// Stand-in for Minecraft's Connection: only what this project calls; no netty channel is bound here.
package net.minecraft.network;

import io.netty.channel.Channel;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** The channel this connection runs on, null while none is bound. */
    public Channel channel() {
        return channel;
    }
}

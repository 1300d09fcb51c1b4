// Stand-in for Minecraft's Connection: only what this project calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.PacketFlow;

/** The network connection behind a packet listener; its netty channel is the one it becomes active on. */
public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private Channel channel;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** The netty channel, null until one is opened. */
    public Channel channel() {
        return channel;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
    }
}

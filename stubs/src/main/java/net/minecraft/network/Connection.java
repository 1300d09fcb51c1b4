// Stand-in for Minecraft's Connection: only what this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * The network connection behind a packet listener; its netty channel is the one it becomes active on.
 * Packets sent go through the outbound protocol's codec and leave as length-prefixed frames.
 */
public class Connection extends ChannelInboundHandlerAdapter {
    private Channel channel;

    public Connection(PacketFlow receiving) {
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

    /** Frames every written buffer with its length; the encoder is set by setupOutboundProtocol. */
    public static void configureSerialization(ChannelPipeline pipeline, PacketFlow flow, boolean memoryOnly,
            BandwidthDebugMonitor monitor) {
        pipeline.addLast("prepender", new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext context, Object message, ChannelPromise promise) {
                if (!(message instanceof ByteBuf body)) {
                    context.write(message, promise);
                    return;
                }
                ByteBuf frame = context.alloc().buffer();
                new FriendlyByteBuf(frame).writeVarInt(body.readableBytes());
                frame.writeBytes(body);
                body.release();
                context.write(frame, promise);
            }
        });
    }

    public void configurePacketHandler(ChannelPipeline pipeline) {
        pipeline.addLast("packet_handler", this);
        channel = pipeline.channel();
    }

    /** Packets written from now on are encoded with this protocol's codec. */
    public void setupOutboundProtocol(ProtocolInfo<?> protocol) {
        channel.pipeline().addLast("encoder", new ChannelOutboundHandlerAdapter() {
            @Override
            @SuppressWarnings("unchecked")
            public void write(ChannelHandlerContext context, Object message, ChannelPromise promise) {
                ByteBuf body = context.alloc().buffer();
                ((ProtocolInfo<Object>) protocol).codec().encode(body, (Packet<Object>) message);
                context.write(body, promise);
            }
        });
    }

    /** Packets read from now on would go to this listener; nothing is read here. */
    public <T> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) {
    }

    public void send(Packet<?> packet) {
        channel.writeAndFlush(packet);
    }
}

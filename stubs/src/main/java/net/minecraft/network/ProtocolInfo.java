// Stand-in for Minecraft's ProtocolInfo: only what this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** One protocol bound to its buffers: the codec its packets go through. */
public interface ProtocolInfo<T> {
    StreamCodec<ByteBuf, Packet<? super T>> codec();

    /** A protocol not yet given the buffers its packets are read from and written to. */
    interface Unbound<T, B> {
        ProtocolInfo<T> bind(Function<ByteBuf, B> decorator);
    }
}

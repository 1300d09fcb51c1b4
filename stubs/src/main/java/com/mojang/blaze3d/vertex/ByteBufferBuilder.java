// Stand-in for Minecraft's ByteBufferBuilder: only what this project calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growing native-order byte buffer that vertices are written into. */
public class ByteBufferBuilder implements AutoCloseable {
    ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
    }

    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        return buffer;
    }

    @Override
    public void close() {
        buffer.clear();
    }
}

// Stand-in for Minecraft's VarInt: only what this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Variable-length ints, seven bits a byte. */
public final class VarInt {
    private VarInt() {
    }

    public static int read(ByteBuf buffer) {
        return new FriendlyByteBuf(buffer).readVarInt();
    }
}

// Stand-in for Minecraft's PacketUtils: only what this project calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.util.thread.BlockableEventLoop;

public final class PacketUtils {
    private PacketUtils() {
    }

    /** Hands the packet on to the game's thread; here it already runs there. */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, BlockableEventLoop<?> loop) {
    }
}

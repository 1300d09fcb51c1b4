// Stand-in for Minecraft's MinecraftServer: only what this project calls.
package net.minecraft.server;

/** A server; it ticks when told. */
public class MinecraftServer {
    private int tickCount;

    public int getTickCount() {
        return tickCount;
    }

    public void tick() {
        tickCount++;
    }
}

// Stand-in for Minecraft's ClientChunkCache: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return level.chunk(x, z);
    }
}

// Stand-in for Minecraft's ClientLevel: only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final ClientChunkCache chunks = new ClientChunkCache(this);

    public ClientLevel(RegistryAccess registries) {
        super(registries, true);
    }

    public ClientChunkCache getChunkSource() {
        return chunks;
    }

    /** The block entities of one chunk column, read from the level's map. */
    LevelChunk chunk(int x, int z) {
        Map<BlockPos, BlockEntity> inChunk = new HashMap<>();
        blockEntities.forEach((pos, be) -> {
            if (pos.getX() >> 4 == x && pos.getZ() >> 4 == z) inChunk.put(pos, be);
        });
        return new LevelChunk(inChunk);
    }
}

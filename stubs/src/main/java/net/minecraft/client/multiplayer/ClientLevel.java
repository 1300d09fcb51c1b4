// Stand-in for Minecraft's ClientLevel: only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final ClientChunkCache chunks = new ClientChunkCache(this);
    /** The connection the level's data comes over. */
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, RegistryAccess registries) {
        super(registries, true);
        this.connection = connection;
    }

    /** The particles added to the level so far, where each was added. */
    public final List<Vec3> particles = new ArrayList<>();
    /** The local sounds played so far, where each was played. */
    public final List<Vec3> sounds = new ArrayList<>();

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Vec3(x, y, z));
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        sounds.add(new Vec3(x, y, z));
    }

    /** The client's animation of the blocks within 16 of the player, each tick: their particles and sounds. */
    public void animateTick(int x, int y, int z) {
        for (var block : List.copyOf(blocks.entrySet())) {
            BlockPos pos = block.getKey();
            if (Math.abs(pos.getX() - x) <= 16 && Math.abs(pos.getY() - y) <= 16 && Math.abs(pos.getZ() - z) <= 16) {
                block.getValue().getBlock().animateTick(block.getValue(), this, pos, random);
            }
        }
    }

    /** The recipes the server sent over the connection. */
    @Override
    public RecipeManager getRecipeManager() {
        return connection.getRecipeManager();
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

// Stand-in for NeoForge's BlockCapability: only what this project calls; a capability of blocks, answered by the providers the mods register for their blocks.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.Map;

public final class BlockCapability<T, C> {
    private final Map<Block, IBlockCapabilityProvider<T, C>> providers = new HashMap<>();

    private BlockCapability() {
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> type) {
        return new BlockCapability<>();
    }

    /** A mod's provider of this capability for its blocks (NeoForge's capability registration). */
    public void registerBlock(IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        for (Block block : blocks) providers.put(block, provider);
    }

    /** The capability of the block there from the provider registered for its block, or null. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        IBlockCapabilityProvider<T, C> provider = providers.get(state.getBlock());
        return provider == null ? null : provider.getCapability(level, pos, state, blockEntity, context);
    }
}

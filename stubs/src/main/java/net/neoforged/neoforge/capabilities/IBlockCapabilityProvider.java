// Stand-in for NeoForge's IBlockCapabilityProvider: what a mod registers for its blocks, asked by Level.getCapability.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface IBlockCapabilityProvider<T, C> {
    /** The capability of the block there, or null when it has none. */
    T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);
}

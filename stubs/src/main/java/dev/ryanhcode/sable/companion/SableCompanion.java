// Stand-in for Sable's SableCompanion: only what this project calls.
package dev.ryanhcode.sable.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Sable's entry point; with no Sable here, no block lies in a sub-level. */
public interface SableCompanion {
    SableCompanion INSTANCE = (level, pos) -> null;

    SubLevelAccess getContaining(Level level, BlockPos pos);
}

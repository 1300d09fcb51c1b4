// Stand-in for Minecraft's CampfireBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CampfireBlock extends Block {
    /** Smoke over a lit campfire; particles are drawn by nothing here. */
    public static void makeParticles(Level level, BlockPos pos, boolean signal, boolean extraSmoke) {
    }

    /** A campfire is lit when it is placed. */
    public CampfireBlock() {
        super(BlockStateProperties.LIT);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.LIT, true));
    }
}

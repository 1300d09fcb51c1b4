// Stand-in for Minecraft's CampfireBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CampfireBlock extends Block {
    /** Smoke rising from the campfire, a signal fire's or a cosy one's, with a puff more for extra smoke. */
    public static void makeParticles(Level level, BlockPos pos, boolean signal, boolean extraSmoke) {
        level.addParticle(signal ? ParticleTypes.CAMPFIRE_SIGNAL_SMOKE : ParticleTypes.CAMPFIRE_COSY_SMOKE,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0.07, 0);
        if (extraSmoke) level.addParticle(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, 0, 0.005, 0);
    }

    /** A campfire is lit when it is placed. */
    public CampfireBlock() {
        super(BlockStateProperties.LIT);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.LIT, true));
    }

    /** A lit campfire smokes on the client. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(BlockStateProperties.LIT)) makeParticles(level, pos, false, false);
    }
}

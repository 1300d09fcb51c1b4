// Stand-in for Minecraft's Block: only what this project calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private BlockState defaultState = new BlockState(this, Map.of());

    public BlockState defaultBlockState() {
        return defaultState;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public boolean isAir() {
        return false;
    }

    public int lightEmission(BlockState state) {
        return 0;
    }

    public VoxelShape shape() {
        return isAir() ? Shapes.empty() : Shapes.block();
    }

    public SoundType soundType() {
        return SoundType.STONE;
    }
}

// Stand-in for Farmer's Delight's SkilletBlock: only what this project calls.
package vectorwing.farmersdelight.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class SkilletBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /** Whether the skillet stands on something below it. */
    public static final BooleanProperty SUPPORT = BooleanProperty.create("support");

    public SkilletBlock() {
        super(FACING, WATERLOGGED, SUPPORT);
    }

    /** A fire-aspect skillet cooks faster: each level takes a fifth off the time. */
    public static int getSkilletCookingTime(int originalCookingTime, int fireAspectLevel) {
        int time = originalCookingTime;
        for (int level = 0; level < fireAspectLevel; level++) time -= time / 5;
        return Math.max(1, time);
    }
}

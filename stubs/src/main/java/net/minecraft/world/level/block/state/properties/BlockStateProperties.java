// Stand-in for Minecraft's BlockStateProperties: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final BooleanProperty LIT = new BooleanProperty("lit");
    /**
     * Lists no values here, unlike Minecraft's enum property holding both halves.
     */
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.values());
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    private BlockStateProperties() {}
}

// Stand-in for Minecraft's BlockStateProperties: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final BooleanProperty LIT = new BooleanProperty("lit");
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half");

    private BlockStateProperties() {}
}

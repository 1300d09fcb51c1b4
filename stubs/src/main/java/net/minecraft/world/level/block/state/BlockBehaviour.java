// Stand-in for Minecraft's BlockBehaviour: only what this project calls.
package net.minecraft.world.level.block.state;

/** What blocks share. */
public abstract class BlockBehaviour {
    protected BlockBehaviour(Properties properties) {}

    /** How a block is built. */
    public static class Properties {
        public static Properties of() {
            return new Properties();
        }
    }
}

// Stand-in for Minecraft's Blocks: only what this project calls.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block() {
        @Override
        public boolean isAir() {
            return true;
        }
    };

    private Blocks() {}
}

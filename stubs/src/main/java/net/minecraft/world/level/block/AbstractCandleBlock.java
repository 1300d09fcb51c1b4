// Stand-in for Minecraft's AbstractCandleBlock: only what this project calls.
package net.minecraft.world.level.block;

public abstract class AbstractCandleBlock extends Block {
}

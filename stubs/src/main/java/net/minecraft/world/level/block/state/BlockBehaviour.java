// Stand-in for Minecraft's BlockBehaviour: only what this project calls.
package net.minecraft.world.level.block.state;

/** What blocks share. */
public abstract class BlockBehaviour {
}

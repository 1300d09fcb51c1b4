// Stand-in for Minecraft's CakeBlock: only what this project calls.
package net.minecraft.world.level.block;

public class CakeBlock extends Block {
}

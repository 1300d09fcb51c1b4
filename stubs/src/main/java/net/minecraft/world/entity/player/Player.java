// Stand-in for Minecraft's Player: only what this project calls.
package net.minecraft.world.entity.player;

public abstract class Player {
}

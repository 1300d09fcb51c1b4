// Stand-in for Minecraft's Potion: only what this project calls.
package net.minecraft.world.item.alchemy;

public class Potion {
}

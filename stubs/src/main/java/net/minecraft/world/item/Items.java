// Stand-in for Minecraft's Items: only what this project calls.
package net.minecraft.world.item;

public class Items {
}

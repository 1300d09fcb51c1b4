// Stand-in for Minecraft's Containers: only what this project calls.
package net.minecraft.world;

public final class Containers {
}

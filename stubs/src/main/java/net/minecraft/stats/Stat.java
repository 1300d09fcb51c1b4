// Stand-in for Minecraft's Stat: only what this project calls.
package net.minecraft.stats;

public record Stat<T>(T value) {
}

// Stand-in for Minecraft's ProfilerFiller: only what this project calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}

// Stand-in for Minecraft's DeltaTracker: only what this project calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}

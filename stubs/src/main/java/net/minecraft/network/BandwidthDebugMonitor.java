// Stand-in for Minecraft's BandwidthDebugMonitor: only what this project calls.
package net.minecraft.network;

/** Counts a connection's bytes for the debug screen; nothing here counts. */
public class BandwidthDebugMonitor {
}

// Stand-in for Minecraft's MinecraftServer: only what this project calls.
package net.minecraft.server;

public class MinecraftServer {
}

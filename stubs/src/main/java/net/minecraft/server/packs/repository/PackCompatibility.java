// Stand-in for Minecraft's PackCompatibility: only what this project calls.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    COMPATIBLE
}

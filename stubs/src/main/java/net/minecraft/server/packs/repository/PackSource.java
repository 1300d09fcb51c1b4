// Stand-in for Minecraft's PackSource: only what this project calls.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource BUILT_IN = new PackSource() {
    };
}

// Stand-in for Minecraft's RepositorySource: only what this project calls.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> packs);
}

// Stand-in for Fabric Loader's ModInitializer: only what this project calls.
package net.fabricmc.api;

/** The "main" entrypoint of fabric.mod.json. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}

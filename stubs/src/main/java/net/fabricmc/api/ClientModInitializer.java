// Stand-in for Fabric Loader's ClientModInitializer: only what this project calls.
package net.fabricmc.api;

/** The "client" entrypoint of fabric.mod.json. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

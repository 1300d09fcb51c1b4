// Stand-in for Fabric API's PreparableModelLoadingPlugin: only what this project calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.ResourceManager;

/** A model loading plugin that first loads data off-thread; no model load runs here. */
@FunctionalInterface
public interface PreparableModelLoadingPlugin<T> {
    void initialize(T data, ModelLoadingPlugin.Context context);

    static <T> void register(DataLoader<T> loader, PreparableModelLoadingPlugin<T> plugin) {
    }

    @FunctionalInterface
    interface DataLoader<T> {
        CompletableFuture<T> load(ResourceManager resourceManager, Executor executor);
    }
}

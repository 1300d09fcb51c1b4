// Stand-in for Fabric API's ModelLoadingPlugin: only what this project calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

/** Adds models to each model load. */
@FunctionalInterface
public interface ModelLoadingPlugin {
    void initialize(Context context);

    interface Context {
        <T> void addModel(ExtraModelKey<T> key, SimpleUnbakedExtraModel<T> model);
    }
}

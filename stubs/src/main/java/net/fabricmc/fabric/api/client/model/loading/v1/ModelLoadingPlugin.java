// Stand-in for Fabric API's ModelLoadingPlugin: only what this project calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.block.Block;

/** Adds models to each model load. */
@FunctionalInterface
public interface ModelLoadingPlugin {
    /** The plugins registered; each model load would hand its context to every one. */
    List<ModelLoadingPlugin> PLUGINS = new CopyOnWriteArrayList<>();

    void initialize(Context context);

    static void register(ModelLoadingPlugin plugin) {
        PLUGINS.add(plugin);
    }

    interface Context {
        <T> void addModel(ExtraModelKey<T> key, SimpleUnbakedExtraModel<T> model);

        void registerBlockStateResolver(Block block, BlockStateResolver resolver);
    }
}

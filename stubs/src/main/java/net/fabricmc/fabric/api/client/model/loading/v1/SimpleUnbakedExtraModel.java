// Stand-in for Fabric API's SimpleUnbakedExtraModel: only what this project calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

/** An extra model read from a model file. */
public final class SimpleUnbakedExtraModel<T> {
    private SimpleUnbakedExtraModel() {
    }

    public static SimpleUnbakedExtraModel<BakedModel> blockStateModel(ResourceLocation model) {
        return new SimpleUnbakedExtraModel<>();
    }
}

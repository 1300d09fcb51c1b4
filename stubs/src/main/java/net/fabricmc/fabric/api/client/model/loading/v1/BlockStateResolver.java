// Stand-in for Fabric API's BlockStateResolver: only what this project calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockStateResolver {
    void resolveBlockStates(Context context);

    interface Context {
        void setModel(BlockState state, UnbakedModel model);
    }
}

// Stand-in for Minecraft's BlockRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager models;
    /**
     * Made without block colours here; the game's takes BlockColors.
     */
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.getModel(BlockModelShaper.stateToModelLocation(state));
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }
}

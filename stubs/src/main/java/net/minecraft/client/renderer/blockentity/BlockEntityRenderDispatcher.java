// Stand-in for Minecraft's BlockEntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Finds the renderer of a block entity; the stand-in client registers none. */
public class BlockEntityRenderDispatcher {
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return null;
    }
}

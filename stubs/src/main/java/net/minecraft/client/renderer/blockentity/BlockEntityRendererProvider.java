// Stand-in for Minecraft's BlockEntityRendererProvider: only what this project calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the renderer of a kind of block entity. */
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a renderer is made with; the stand-in renderers need nothing from it. */
    class Context {
    }
}

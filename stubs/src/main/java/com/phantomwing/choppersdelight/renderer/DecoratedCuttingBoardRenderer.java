// Stand-in for Chopper's Delight's DecoratedCuttingBoardRenderer: only what this project calls.
package com.phantomwing.choppersdelight.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.phantomwing.choppersdelight.block.entity.DecoratedCuttingBoardBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

/** Draws a decorated cutting board and what lies on it through its board content pass; nothing is drawn here. */
public class DecoratedCuttingBoardRenderer implements BlockEntityRenderer<DecoratedCuttingBoardBlockEntity> {
    @Override
    public void render(DecoratedCuttingBoardBlockEntity board, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int light, int overlay) {
        renderBoardContent(board, partialTick, poseStack, buffers, light, overlay);
    }

    /** The board's content pass: the stored item or carving tool, a draw call that does nothing. */
    private void renderBoardContent(DecoratedCuttingBoardBlockEntity board, float partialTick, PoseStack poseStack,
                                    MultiBufferSource buffers, int light, int overlay) {
    }
}

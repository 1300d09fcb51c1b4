/*
 * Cancels the decorated cutting board renderer's content pass when the board is not a carving
 * board and the client reports a scene drawn at its position. @Pseudo lets the mixin load when
 * that renderer class is absent.
 */
package com.galtaria.handson_delight.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.phantomwing.choppersdelight.block.entity.DecoratedCuttingBoardBlockEntity;
import com.phantomwing.choppersdelight.renderer.DecoratedCuttingBoardRenderer;
import com.galtaria.handson_delight.client.HandsOnDelightClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Leaves the board content to the scene while the scene draws it. */
@Pseudo
@Mixin(value = DecoratedCuttingBoardRenderer.class, remap = false)
abstract class DecoratedBoardContentMixin {

    /**
     * remap = false keeps renderBoardContent under the addon's own name; cancelling at HEAD skips
     * the whole content pass.
     */
    @Inject(method = "renderBoardContent", at = @At("HEAD"), cancellable = true)
    private void handson$drawnByScene(DecoratedCuttingBoardBlockEntity board, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, CallbackInfo callback) {
        // Carving boards keep their own rendering whatever the scene state. The cast to
        // BlockEntity reaches getBlockPos for the scene lookup.
        if (!board.isItemCarvingBoard() && HandsOnDelightClient.isSceneDrawn(((BlockEntity) board).getBlockPos()))
            callback.cancel();
    }
}

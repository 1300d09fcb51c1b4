/*
 * Cancels the block entity renderer at the head of BlockEntityRenderDispatcher.render for stations
 * the client is drawing as a scene. Three cases are checked in turn: the listed station kinds when
 * a scene is drawn at their own position, a keg that also needs its block hidden, and a steamer
 * judged by the scene of the pot beneath its tower. Anything else, or a station with no drawn
 * scene, renders as usual.
 */
package com.galtaria.handson_delight.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galtaria.handson_delight.client.HandsOnDelightClient;
import com.galtaria.handson_delight.station.KitchenBasin;
import com.galtaria.handson_delight.station.KitchenBoard;
import com.galtaria.handson_delight.station.KitchenCuisine;
import com.galtaria.handson_delight.station.KitchenGrill;
import com.galtaria.handson_delight.station.KitchenKeg;
import com.galtaria.handson_delight.station.KitchenSteamer;
import com.galtaria.handson_delight.station.SteamerTower;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;
import vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity;
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity;

/**
 * A drawn scene stands in for the station's block entity renderer, so this
 * stops the two showing at once.
 */
@Mixin(BlockEntityRenderDispatcher.class)
abstract class StationRenderersMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void handson$drawnByScene(BlockEntity blockEntity,
            float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            CallbackInfo callback) {
        // && binds tighter than ||, so the carving and rendersBoard conditions apply only to a
        // KitchenBoard; a board that is carving or renders itself keeps its renderer.
        boolean drawnByScene = blockEntity instanceof AbstractStoveBlockEntity
                || blockEntity instanceof SkilletBlockEntity
                || blockEntity instanceof CookingPotBlockEntity
                || KitchenGrill.isGrill(blockEntity)
                || KitchenBasin.isBasin(blockEntity)
                || blockEntity instanceof KitchenCuisine
                || blockEntity instanceof KitchenBoard board
                        && !board.handson$isCarving() && !board.handson$rendersBoard();
        // Both conditions are needed: a stove, skillet or pot with no drawn scene at its position
        // still renders.
        if (drawnByScene && HandsOnDelightClient.isSceneDrawn(blockEntity.getBlockPos())) {
            callback.cancel();
            // Returns once cancelled, so the keg and steamer checks are not evaluated.
            return;
        }
        // A keg is skipped only while its scene is drawn and its block is hidden.
        if (blockEntity instanceof KitchenKeg
                && HandsOnDelightClient.isSceneDrawn(blockEntity.getBlockPos())
                && HandsOnDelightClient.isBlockHidden(blockEntity.getBlockPos())) {
            callback.cancel();
            return;
        }
        // A steamer is skipped while the scene of the pot under its tower is drawn.
        if (blockEntity instanceof KitchenSteamer
                && blockEntity.getLevel() != null
                && HandsOnDelightClient.isSceneDrawn(
                        SteamerTower.potUnder(blockEntity.getLevel(),
                                blockEntity.getBlockPos(), blockEntity.getBlockState()))) {
            // The level is checked first because potUnder needs it to find the pot below the
            // steamer's tower.
            callback.cancel();
        }
    }
}

/*
 * When a cutting board block is replaced by a different block, drops its layer stacks into the
 * world at its position and empties the list. Runs at the head of onRemove, while the block entity
 * is still there.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.station.BoardLayers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import vectorwing.farmersdelight.common.block.CuttingBoardBlock;

/** Drops the board's layers when the block is removed. */
@Mixin(CuttingBoardBlock.class)
abstract class CuttingBoardBlockMixin {

    @Inject(method = "onRemove", at = @At("HEAD"))
    private void handson$dropLayers(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved, CallbackInfo callback) {
        // A change to another state of the same block keeps the block entity, so the layers are
        // left in place.
        if (state.is(newState.getBlock())) return;
        if (level.getBlockEntity(pos) instanceof BoardLayers board) {
            Containers.dropContents(level, pos, board.handson$layers());
            // Clearing after the drop keeps the same stacks from being dropped or saved a second
            // time.
            board.handson$layers().clear();
        }
    }
}

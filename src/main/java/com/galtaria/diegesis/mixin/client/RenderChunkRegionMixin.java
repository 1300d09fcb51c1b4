/*
 * Makes chunk mesh building see air wherever ClearBlocks or HiddenBlocks hides a position, so those
 * blocks produce no geometry in the built meshes, and reports every other position read as built.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.HiddenBlocks;
import com.galtaria.diegesis.impl.client.render.ClearBlocks;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks hidden by {@link ClearBlocks} or {@link HiddenBlocks} read as air while chunk meshes are built. */
@Mixin(RenderChunkRegion.class)
abstract class RenderChunkRegionMixin {
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void diegesis$clearBlock(BlockPos pos, CallbackInfoReturnable<BlockState> callback) {
        // Answered at HEAD, so the real state is never read for a hidden position; every other
        // position takes the vanilla path and is reported as built.
        if (ClearBlocks.hides(pos) || HiddenBlocks.isHidden(pos)) {
            callback.setReturnValue(Blocks.AIR.defaultBlockState());
            return;
        }
        HiddenBlocks.built(pos);
    }
}

/*
 * Applies the same hide-as-air rule to the coordinate form of getBlockState on an optional
 * level-slice class. @Pseudo and require = 0 let the mixin load and be skipped quietly when that
 * class or method is absent. remap = false keeps the target names exactly as written.
 */
package com.galtaria.diegesis.mixin.client;

import com.galtaria.diegesis.impl.client.HiddenBlocks;
import com.galtaria.diegesis.impl.client.render.ClearBlocks;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The same block-state query as the vanilla chunk region, on Sodium's level slice, which it meshes from.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
abstract class SodiumWorldSliceMixin {

    @Inject(method = "getBlockState(III)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void diegesis$clearBlock(int x, int y, int z, CallbackInfoReturnable<BlockState> cir) {
        // The slice is only read while meshing, so hidden positions become air as in the vanilla
        // region hook, and only visible ones are reported as built, here through the int overloads.
        if (ClearBlocks.hides(x, y, z) || HiddenBlocks.isHidden(x, y, z)) {
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
            return;
        }
        HiddenBlocks.built(x, y, z);
    }
}

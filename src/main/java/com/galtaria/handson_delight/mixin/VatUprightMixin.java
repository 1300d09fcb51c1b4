/*
 * Rewrites the state a vat returns for placement after the vat's own placement logic has run, so
 * vats placed while the vat station is enabled point up. Both method names the method may carry
 * are targeted.
 */
package com.galtaria.handson_delight.mixin;

import com.baisylia.culturaldelights.block.custom.VatBlock;
import com.galtaria.handson_delight.HandsOnConfig;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While the vat station is enabled, placed vats always face up. */
@Pseudo
@Mixin(value = VatBlock.class, remap = false)
abstract class VatUprightMixin {
    @Inject(method = {"getStateForPlacement", "method_9605"}, at = @At("RETURN"), cancellable = true)
    private void handson$upright(BlockPlaceContext ctx, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // A null result means placement was refused and is passed through untouched; states
        // without FACING are skipped, since setValue throws for a property the state lacks.
        if (HandsOnConfig.vat() && state != null && state.hasProperty(BlockStateProperties.FACING)) {
            cir.setReturnValue(state.setValue(BlockStateProperties.FACING, Direction.UP));
        }
    }
}

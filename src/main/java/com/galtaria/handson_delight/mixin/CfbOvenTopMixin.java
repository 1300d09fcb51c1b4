/*
 * Handles use of the oven block's top face when the oven option is on. A held item that can stand
 * on a burner has one of it moved onto the empty burner under the hit point. An empty main hand
 * takes back the tool on that burner. Both handlers find the oven through handson$oven and the
 * burner through CfbOven.burnerAt. Inventories change only on the server, while both sides return
 * SUCCESS so the oven's own use logic is skipped.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.station.CfbOven;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets tools be placed on and taken back from the oven's burners by using its top face.
 */
@Pseudo
@Mixin(targets = "net.blay09.mods.cookingforblockheads.block.OvenBlock", remap = false)
abstract class CfbOvenTopMixin {
    /**
     * If the chosen burner already holds a tool, the callback is left alone and the oven's own
     * useItemOn runs as usual.
     */
    @Inject(method = {"useItemOn", "method_55765"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void handson$burner(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                Player player, InteractionHand hand, BlockHitResult hit,
                                CallbackInfoReturnable<ItemInteractionResult> cir) {
        CfbOven oven = handson$oven(level, pos, hit);
        if (oven == null || !CfbOven.standsOnBurner(stack)) return;

        // The burner index is worked out from where on the top face the hit landed, together with
        // the block state.
        int burner = CfbOven.burnerAt(state, pos, hit.getLocation());
        if (oven.tool(burner).isEmpty()) {
            // split(1) takes one item out of the held stack and shrinks that stack in place. The
            // client skips this step but still returns SUCCESS, so both sides agree the use was
            // handled.
            if (!level.isClientSide()) oven.setTool(burner, stack.split(1));
            cir.setReturnValue(ItemInteractionResult.SUCCESS);
        }
    }

    /**
     * Gated on an empty main hand and no crouch.
     */
    @Inject(method = {"useWithoutItem", "method_55766"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void handson$takeBack(BlockState state, Level level, BlockPos pos, Player player,
                                  BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        CfbOven oven = handson$oven(level, pos, hit);
        // A crouching player leaves the oven's own empty-hand behaviour untouched.
        if (oven == null || player.isSecondaryUseActive()) return;

        int burner = CfbOven.burnerAt(state, pos, hit.getLocation());
        ItemStack there = oven.tool(burner);
        // The take-back happens only if the burner holds something and the main hand is empty, so
        // a held item is never overwritten.
        if (there.isEmpty() || !player.getMainHandItem().isEmpty()) return;

        if (!level.isClientSide()) {
            // A copy goes to the hand before the burner is cleared, so the hand and the oven never
            // share one stack object.
            player.setItemInHand(InteractionHand.MAIN_HAND, there.copy());
            oven.setTool(burner, ItemStack.EMPTY);
        }
        cir.setReturnValue(InteractionResult.SUCCESS);
    }

    private static CfbOven handson$oven(Level level, BlockPos pos, BlockHitResult hit) {
        // Null means "leave the oven alone" to both handlers. It is returned when the option is
        // off or when any face other than the top is hit.
        if (!HandsOnConfig.oven() || hit.getDirection() != Direction.UP) return null;
        return CfbOven.of(level.getBlockEntity(pos));
    }
}

/*
 * Hooks the head of the stove block's useItemOn without cancelling it. When a server player who
 * lacks this mod uses a stove and no active Diegesis station there has users,
 * StoveCooking.handToFarmersDelight takes the stove back to Farmer's Delight's cooking before the
 * normal use goes on.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.StoveCooking;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;
import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

/**
 * A player without this mod using a stove that no one is at hands the stove
 * back to Farmer's Delight's own cooking.
 */
@Mixin(AbstractStoveBlock.class)
abstract class StoveBlockMixin {

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void handson$handOverWithoutTheMod(
            ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<ItemInteractionResult> callback) {
        // Client-side calls and players who have the mod leave the stove as it is.
        if (!(player instanceof ServerPlayer server)
                || Platform.INSTANCE.hasThisMod(server)) return;
        if (!(level.getBlockEntity(pos) instanceof AbstractStoveBlockEntity stove)) return;
        // orElse(true) counts a missing station as no one at it; a station with users returns
        // early.
        if (!Diegesis.activeStation(server.serverLevel(), pos)
                .map(station -> station.users().isEmpty())
                .orElse(true)) return;

        // The use is not cancelled, so Farmer's Delight's useItemOn runs next on the handed-back
        // stove.
        StoveCooking.handToFarmersDelight(stove);
    }
}

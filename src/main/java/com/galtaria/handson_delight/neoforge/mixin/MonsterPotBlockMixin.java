/*
 * Wraps the monster pot block's useItemOn with two calls to PotServing, so a serving can be
 * credited to the player who used an item on the pot. The first call runs before the pot acts and
 * the second after it, each keyed by the same level and position. Neither changes what useItemOn
 * does or returns.
 */
package com.galtaria.handson_delight.neoforge.mixin;

import com.galtaria.handson_delight.station.PotServing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.yirmiri.dungeonsdelight.common.block.monster_pot.MonsterPotBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Notes the monster pot's meal before an item is used on it and counts the
 * serving for the player afterwards.
 */
@Pseudo
@Mixin(value = MonsterPotBlock.class)
abstract class MonsterPotBlockMixin {

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void handson$rememberTheMeal(ItemStack held, BlockState state, Level level,
                                         BlockPos pos, Player player, InteractionHand hand,
                                         BlockHitResult hit, CallbackInfoReturnable<ItemInteractionResult> cir) {
        // Runs at HEAD, before the pot changes anything, so PotServing sees the pot's meal as it
        // was before the item was used.
        PotServing.before(level, pos);
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void handson$countTheServing(ItemStack held, BlockState state, Level level,
                                         BlockPos pos, Player player, InteractionHand hand,
                                         BlockHitResult hit, CallbackInfoReturnable<ItemInteractionResult> cir) {
        // Runs at every return point of useItemOn, whatever result it gives, and also passes the
        // player so PotServing can credit the serving to them.
        PotServing.after(level, pos, player);
    }
}

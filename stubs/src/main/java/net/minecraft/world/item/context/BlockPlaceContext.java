// Stand-in for Minecraft's BlockPlaceContext: only what this project calls.
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** A player placing a block; nothing here reads who, how or where yet. */
public class BlockPlaceContext {
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
    }
}

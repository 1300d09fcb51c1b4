// Stand-in for Minecraft's BlockPlaceContext: only what this project calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** A player placing a block against the face it clicked, in the block beyond that face. */
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(player, hand, stack, hit);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    /** Where the block goes: beside the clicked one, past the face clicked. */
    public BlockPos getClickedPos() {
        return getHitResult().getBlockPos().relative(getHitResult().getDirection());
    }
}

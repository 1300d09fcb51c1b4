// Stand-in for Youkai's Homecoming's empty pot block: water poured in turns it into its cooking block.
package dev.xkmc.youkaishomecoming.content.pot.cooking.core;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class EmptyPotBlock extends Block {
    private final Supplier<Block> cooking;

    /** The empty pot that water turns into {@code cooking}. */
    public EmptyPotBlock(Supplier<Block> cooking) {
        this.cooking = cooking;
    }

    /** A water bucket or bottle fills the pot, leaving the empty bucket or bottle in the hand. */
    @Override
    public ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                           InteractionHand hand, BlockHitResult hit) {
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        boolean bucket = stack.is(Items.WATER_BUCKET);
        if (!bucket && !(stack.is(Items.POTION) && potion != null && potion.is(Potions.WATER))) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide()) level.setBlockAndUpdate(pos, cooking.get().defaultBlockState());
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
            ItemStack back = new ItemStack(bucket ? Items.BUCKET : Items.GLASS_BOTTLE);
            if (stack.isEmpty()) player.setItemInHand(hand, back);
            else if (!player.getInventory().add(back)) player.drop(back, false);
        }
        return ItemInteractionResult.SUCCESS;
    }
}

// Stand-in for Miner's Delight's CopperPotBlockEntity: only what this project calls; the mod's cooking is not rebuilt.
package com.sammy.minersdelight.content.block.copper_pot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CopperPotBlockEntity extends BlockEntity {
    public CopperPotBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public ItemStack getMeal() {
        return ItemStack.EMPTY;
    }

    public boolean isContainerValid(ItemStack container) {
        return false;
    }

    public ItemStack useHeldItemOnMeal(ItemStack container) {
        return ItemStack.EMPTY;
    }

    public boolean isHeated() {
        return false;
    }

    public NonNullList<ItemStack> getDroppableInventory() {
        return NonNullList.create();
    }

    public void awardUsedRecipes(Player player, NonNullList<ItemStack> items) {
    }
}

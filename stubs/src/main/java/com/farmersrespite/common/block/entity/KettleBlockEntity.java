// Stand-in for Farmer's Respite's KettleBlockEntity: only what this project calls; the mod's brewing is not rebuilt.
package com.farmersrespite.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public class KettleBlockEntity extends BlockEntity {
    public KettleBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The fluid an item pours in; no fluid items are known here. */
    public static Fluid getFluidForItem(Item item) {
        return null;
    }

    public static Item getEmptyContainerForFluid(Fluid fluid) {
        return Items.AIR;
    }

    public static Item getItemForFluid(Fluid fluid) {
        return Items.AIR;
    }

    public boolean isHeated(Level level, BlockPos pos) {
        return false;
    }

    public void clearUsedRecipes(Player player) {
    }
}

// Stand-in for Cultural Delights' VatBlockEntity: only what this project calls.
package com.baisylia.culturaldelights.block.entity.custom;

import com.baisylia.culturaldelights.recipes.VatRecipe;
import com.baisylia.culturaldelights.util.VatTemperature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A vat: six ingredient slots, a container slot (6) and an output slot (7). */
public class VatBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(8);
    /** The recipe aging, its progress and length, and the temperature it stands at; nothing ages here. */
    private VatRecipe currentRecipe;
    private VatTemperature cachedTemperature = VatTemperature.NORMAL;
    private int progress;
    private int maxProgress;

    public VatBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.getItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.setItem(slot, stack);
        setChanged();
    }
}

// Stand-in for Barbeque's Delight's BasinBlockEntity: only what this project reads (its public items and notifyTile).
package com.mao.barbequesdelight.content.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Two compartments of food and sides. */
public class BasinBlockEntity extends BlockEntity {
    public final SimpleContainer items = new SimpleContainer(2);

    public BasinBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Marks the basin changed and tells the level's watchers. */
    public void notifyTile() {
        setChanged();
        if (level != null) level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
    }
}

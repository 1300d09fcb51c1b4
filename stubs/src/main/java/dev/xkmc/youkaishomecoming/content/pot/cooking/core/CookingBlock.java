// Stand-in for Youkai's Homecoming's cooking pot block: a pot of water holding a CookingBlockEntity, which it ticks and whose contents it hands out as a capability.
package dev.xkmc.youkaishomecoming.content.pot.cooking.core;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

public class CookingBlock extends Block implements EntityBlock {
    private final Supplier<Block> empty;

    /** The cooking block of the empty pot {@code empty}. */
    public CookingBlock(Supplier<Block> empty) {
        this.empty = empty;
        Capabilities.ItemHandler.BLOCK.registerBlock((level, pos, state, entity, side) ->
                entity instanceof CookingBlockEntity pot ? pot.items : null, this);
    }

    Block empty() {
        return empty.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CookingBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (at, pos, on, entity) -> {
            if (entity instanceof CookingBlockEntity pot) CookingBlockEntity.tick(at, pos, on, pot);
        };
    }
}

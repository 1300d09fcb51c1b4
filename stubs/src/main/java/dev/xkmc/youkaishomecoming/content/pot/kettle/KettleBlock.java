// Stand-in for Youkai's Homecoming's kettle block: its KettleBlockEntity, ticked on the server, with its slots and tank handed out as capabilities.
package dev.xkmc.youkaishomecoming.content.pot.kettle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

public class KettleBlock extends Block implements EntityBlock {
    public KettleBlock() {
        Capabilities.ItemHandler.BLOCK.registerBlock((level, pos, state, entity, side) ->
                entity instanceof KettleBlockEntity kettle ? kettle.items : null, this);
        Capabilities.FluidHandler.BLOCK.registerBlock((level, pos, state, entity, side) ->
                entity instanceof KettleBlockEntity kettle ? kettle.fluids : null, this);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KettleBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (at, pos, on, entity) -> {
            if (entity instanceof KettleBlockEntity kettle) KettleBlockEntity.tick(at, pos, kettle);
        };
    }
}

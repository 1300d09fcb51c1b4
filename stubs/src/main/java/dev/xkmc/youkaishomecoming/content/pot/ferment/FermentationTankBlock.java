// Stand-in for Youkai's Homecoming's fermentation tank block: its lid (the state's open property), its block entity ticked, its slots and tank handed out as capabilities.
package dev.xkmc.youkaishomecoming.content.pot.ferment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;

public class FermentationTankBlock extends Block implements EntityBlock {
    public FermentationTankBlock() {
        super(BlockStateProperties.OPEN);
        Capabilities.ItemHandler.BLOCK.registerBlock((level, pos, state, entity, side) ->
                entity instanceof FermentationTankBlockEntity tank ? tank.items : null, this);
        Capabilities.FluidHandler.BLOCK.registerBlock((level, pos, state, entity, side) ->
                entity instanceof FermentationTankBlockEntity tank ? tank.fluids : null, this);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FermentationTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (at, pos, on, entity) -> {
            if (entity instanceof FermentationTankBlockEntity tank) FermentationTankBlockEntity.tick(at, pos, on, tank);
        };
    }
}

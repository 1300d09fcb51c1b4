// Stand-in for Cultural Delights' VatBlock: only what this project calls.
package com.baisylia.culturaldelights.block.custom;

import com.baisylia.culturaldelights.block.entity.custom.VatBlockEntity;
import com.baisylia.culturaldelights.util.VatTemperature;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A vat: the way it faces (upright by default), whether its lid is open and the temperature it stands
 * at (normal by default); on the server its vat ages each tick, on the client a vat holding anything bubbles.
 */
public class VatBlock extends Block implements EntityBlock {
    public static final Property<VatTemperature> TEMPERATURE = new Property<>("temperature") {
        @Override
        public List<VatTemperature> getPossibleValues() {
            return List.of(VatTemperature.values());
        }
    };

    public VatBlock() {
        super(BlockStateProperties.FACING, BlockStateProperties.OPEN, TEMPERATURE);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP)
                .setValue(TEMPERATURE, VatTemperature.NORMAL));
    }

    /** A placed vat faces the player who places it. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VatBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (at, pos, now, entity) -> {
            if (entity instanceof VatBlockEntity vat) VatBlockEntity.tick(at, pos, now, vat);
        };
    }

    /** A vat holding anything bubbles. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof VatBlockEntity vat)) return;
        for (int slot = 0; slot < vat.getContainerSize(); slot++) {
            if (!vat.getItem(slot).isEmpty()) {
                level.addParticle(ParticleTypes.BUBBLE_POP, pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, 0, 0, 0);
                return;
            }
        }
    }
}

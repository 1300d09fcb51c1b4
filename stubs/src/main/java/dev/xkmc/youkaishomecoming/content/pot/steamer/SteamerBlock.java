// Stand-in for Youkai's Homecoming's steamer pot and rack blocks: their racks, the pot's water, their SteamerBlockEntity ticked.
package dev.xkmc.youkaishomecoming.content.pot.steamer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class SteamerBlock extends Block implements EntityBlock {
    public static final IntegerProperty POT_RACKS = new IntegerProperty("pot_racks", 0, 2);
    public static final BooleanProperty WATER = BooleanProperty.create("water");
    public static final IntegerProperty RACKS = new IntegerProperty("racks", 1, 4);

    /** The pot (racks on it and water in it) or a rack block. */
    public SteamerBlock(boolean pot) {
        super(pot ? new Property<?>[] {POT_RACKS, WATER} : new Property<?>[] {RACKS});
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SteamerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (at, pos, on, entity) -> {
            if (entity instanceof SteamerBlockEntity steamer) steamer.cook(at);
        };
    }
}

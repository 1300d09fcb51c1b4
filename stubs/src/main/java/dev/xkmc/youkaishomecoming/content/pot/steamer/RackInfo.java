// Stand-in for Youkai's Homecoming's RackInfo: what this project calls by name (isCapped, getRackInfo, tryAddRack, tryCap).
package dev.xkmc.youkaishomecoming.content.pot.steamer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** How racks stack on a steamer block: up to its racks property's most, then a rack block above; a lid caps the top. */
public class RackInfo {
    private final IntegerProperty racks;

    private RackInfo(IntegerProperty racks) {
        this.racks = racks;
    }

    static BlockState block(String path) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path)).defaultBlockState();
    }

    /** A lid lies on the block. */
    public static boolean isCapped(Level level, BlockPos pos) {
        return ResourceLocation.fromNamespaceAndPath("youkaisfeasts", "steamer_lid")
                .equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos.above()).getBlock()));
    }

    public static RackInfo getRackInfo(BlockState state) {
        return new RackInfo(state.hasProperty(SteamerBlock.POT_RACKS) ? SteamerBlock.POT_RACKS : SteamerBlock.RACKS);
    }

    /** One more rack on the block, or a rack block above it once it holds its most. */
    public boolean tryAddRack(Level level, BlockPos pos, BlockState state) {
        int now = state.getValue(racks);
        if (now < racks.getPossibleValues().getLast()) {
            level.setBlockAndUpdate(pos, state.setValue(racks, now + 1));
            return true;
        }
        if (!level.getBlockState(pos.above()).isAir()) return false;
        level.setBlockAndUpdate(pos.above(), block("steamer_rack"));
        return true;
    }

    /** A lid on a block that holds a rack and has nothing above. */
    public static boolean tryCap(Level level, BlockPos pos, BlockState state) {
        RackInfo info = getRackInfo(state);
        if (state.getValue(info.racks) == 0 || !level.getBlockState(pos.above()).isAir()) return false;
        level.setBlockAndUpdate(pos.above(), block("steamer_lid"));
        return true;
    }
}

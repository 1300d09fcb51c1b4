// Stand-in for Minecraft's BlockGetter: only what this project calls.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    /**
     * Visits each block cell the segment crosses, in order, until the visitor returns non-null;
     * returns that, or what `onMiss` gives.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor,
                                   Function<C, T> onMiss) {
        if (from.equals(to)) {
            return onMiss.apply(context);
        }
        Vec3 d = to.subtract(from);
        int steps = (int) Math.ceil(d.length() * 8) + 1;
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(d.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (!pos.equals(last)) {
                last = pos;
                T result = visitor.apply(context, pos);
                if (result != null) {
                    return result;
                }
            }
        }
        return onMiss.apply(context);
    }
}

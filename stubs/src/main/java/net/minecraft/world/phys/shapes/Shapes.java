// Stand-in for Minecraft's Shapes: only what this project calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {}

    public static VoxelShape empty() {
        return new VoxelShape(List.of());
    }

    public static VoxelShape block() {
        return create(new AABB(0, 0, 0, 1, 1, 1));
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    /**
     * Tests only box overlaps here, so only AND matches Minecraft's result.
     */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        for (AABB x : a.boxes) {
            for (AABB y : b.boxes) {
                if (op.apply(true, true) && x.intersects(y)) {
                    return true;
                }
            }
        }
        return false;
    }
}

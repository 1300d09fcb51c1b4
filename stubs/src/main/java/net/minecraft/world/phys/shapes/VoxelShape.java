// Stand-in for Minecraft's VoxelShape: only what this project calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape held as a list of boxes. */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /** Where the segment from `from` to `to` first enters this shape placed at `pos`, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            double[] range = {0, 1};
            if (slab(from.x, to.x, box.minX, box.maxX, range) && slab(from.y, to.y, box.minY, box.maxY, range)
                    && slab(from.z, to.z, box.minZ, box.maxZ, range)) {
                best = Math.min(best, range[0]);
            }
        }
        if (best == Double.MAX_VALUE) {
            return null;
        }
        Vec3 at = from.add(to.subtract(from).scale(best));
        // The face is always the one against the ray and inside is always false here, unlike
        // Minecraft, which reports the face actually crossed and flags a start inside the shape.
        return new BlockHitResult(at, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), pos, false);
    }

    private static boolean slab(double a, double b, double min, double max, double[] range) {
        double d = b - a;
        if (Math.abs(d) < 1.0E-9) {
            return a >= min && a <= max;
        }
        double t1 = (min - a) / d;
        double t2 = (max - a) / d;
        range[0] = Math.max(range[0], Math.min(t1, t2));
        range[1] = Math.min(range[1], Math.max(t1, t2));
        return range[0] <= range[1];
    }

    /** The box around all of the shape's boxes. */
    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB all = boxes.get(0);
        for (AABB box : boxes) {
            all = new AABB(Math.min(all.minX, box.minX), Math.min(all.minY, box.minY), Math.min(all.minZ, box.minZ),
                    Math.max(all.maxX, box.maxX), Math.max(all.maxY, box.maxY), Math.max(all.maxZ, box.maxZ));
        }
        return all;
    }
}

// Stand-in for Minecraft's Direction: only what this project calls.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

/** The six directions; the horizontal ones carry a 2D index, south 0, west 1, north 2, east 3. */
public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int x;
    private final int y;
    private final int z;
    private final int data2d;

    Direction(int x, int y, int z, int data2d) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.data2d = data2d;
    }

    public int getStepX() {
        return x;
    }

    public int getStepY() {
        return y;
    }

    public int getStepZ() {
        return z;
    }

    public int get2DDataValue() {
        return data2d;
    }

    public Axis getAxis() {
        return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The horizontal direction turned 90 degrees clockwise seen from above. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public float toYRot() {
        return (data2d & 3) * 90;
    }

    /** The direction closest to the vector (x, y, z). */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.x + y * d.y + z * d.z;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** The three axes. */
    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() {
            return this != Y;
        }
    }
}

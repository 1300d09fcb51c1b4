/*
 * Holds one optional Bridge and answers every position question through it. blockToWorld builds a
 * block-to-world matrix, toWorld and toLevel move points between a block's grid and the world, and
 * center and distanceSqr build on toWorld. Everything goes through the private pose, which treats
 * a missing bridge, a null level or a block outside any sub-level as no movement. A bridge that
 * throws is dropped for the rest of the run.
 */
package com.galtaria.diegesis.impl;

import com.galtaria.diegesis.DiegesisMod;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * The nullable doorway between a block's position in a level and where it actually is in the world.
 *
 * <p>This class names nothing from Sable; it only carries whatever bridge was installed. Without
 * one, every block is exactly where its position says.
 */
public final class SubLevels {

    /**
     * volatile, so an install on one thread, or the reset after a failure, is seen by readers on
     * other threads.
     */
    private static volatile Bridge bridge;

    private SubLevels() {
    }

    /** Set by the bridge when it is installed. */
    public static void install(final Bridge moving) {
        bridge = moving;
    }

    /**
     * The matrix that places a block's own corner where the world has it this instant: the
     * sub-level pose, if there is one, followed by the block's position. With no pose this is
     * nothing but the translation to the position.
     */
    public static Matrix4d blockToWorld(final Level level, final BlockPos pos, final boolean render,
                                        final Matrix4d dest) {
        if (!pose(level, pos, render, dest)) dest.identity();
        // translate post-multiplies, so the block offset is applied before the pose. For example,
        // with no pose and pos (2, 64, -3), the origin maps to (2, 64, -3).
        return dest.translate(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Whether the block sits in a moving sub-level. */
    public static boolean moves(final Level level, final BlockPos pos) {
        // The fresh matrix is thrown away, since only whether a sub-level was found matters, and
        // the logical pose is always used.
        return pose(level, pos, false, new Matrix4d());
    }

    /** A point in a block's own grid, wherever the structure holds it the instant you ask. */
    public static Vec3 toWorld(final Level level, final BlockPos pos, final Vec3 point,
                               final boolean render) {
        final Matrix4d pose = new Matrix4d();
        if (!pose(level, pos, render, pose)) return point;
        final Vector3d at = pose.transformPosition(new Vector3d(point.x, point.y, point.z));
        return new Vec3(at.x, at.y, at.z);
    }

    /** A point in the world, moved into where it is in this block's own grid. */
    public static Vec3 toLevel(final Level level, final BlockPos pos, final Vec3 point,
                               final boolean render) {
        final Matrix4d pose = new Matrix4d();
        if (!pose(level, pos, render, pose)) return point;
        // invert() overwrites the local matrix with its inverse, which maps world points back into
        // the block's grid.
        final Vector3d at = pose.invert().transformPosition(new Vector3d(point.x, point.y, point.z));
        return new Vec3(at.x, at.y, at.z);
    }

    /** Where the centre of a block is, in the world, this instant */
    public static Vec3 center(final Level level, final BlockPos pos, final boolean render) {
        return toWorld(level, pos, pos.getCenter(), render);
    }

    /** The squared distance to a point, counted from where the block is in the world */
    public static double distanceSqr(final Level level, final BlockPos pos, final Vec3 point) {
        // Always measured with the logical pose (render is false).
        return center(level, pos, false).distanceToSqr(point);
    }

    private static boolean pose(final Level level, final BlockPos pos, final boolean render,
                                 final Matrix4d dest) {
        // Read once into a local, so a concurrent reset to null cannot land between the null check
        // and the call.
        final Bridge moving = bridge;
        if (moving == null || level == null) return false;
        try {
            return moving.pose(level, pos, render, dest);
        } catch (final Throwable broken) {
            // A failing bridge is switched off for good; blocks fall back to their unmoved
            // positions instead of the failure reaching the game.
            bridge = null;
            DiegesisMod.LOGGER.warn("Stations on moving structures are off: {}", broken.toString());
            return false;
        }
    }

    public interface Bridge {
        /** Writes the pose of the sub-level holding the block into dest; false if there is none. */
        boolean pose(Level level, BlockPos pos, boolean render, Matrix4d dest);
    }
}

/*
 * Names one place a player can stand or sit on a station, and turns its pixel position, given in
 * the block's north-facing frame, into a world position for a block at a given position and
 * facing. StationType.nearestSeat compares players against these world positions.
 */
package com.galtaria.diegesis.api.station;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * One place a player can sit on a seat station, named so a composition can ask who
 * sits where ({@link StationContext#playerAt}).
 *
 * <p>{@code position} is in the block's own frame, facing {@code NORTH}, in
 * <b>pixels</b> — x and z measured from the block's corner, y the player's foot level.
 * The frame is turned with the block's facing.
 *
 * @param sit whether the seated player sits rather than stands
 */
public record Seat(String id, Vector3fc position, boolean sit) {
    public Seat {
        // The vector is copied into a new Vector3f, so changing the one passed in does not move
        // the seat afterwards.
        position = new org.joml.Vector3f(position);
    }

    /** A seat players stand at: {@code (x, z)} in pixels on the block's plane, y the
     * foot level. */
    public static Seat at(String id, float x, float y, float z) {
        return new Seat(id, new org.joml.Vector3f(x, y, z), false);
    }

    /** A seat players sit on. */
    public static Seat sitting(String id, float x, float y, float z) {
        return new Seat(id, new org.joml.Vector3f(x, y, z), true);
    }

    /**
     * This seat's position in the world: the block's frame turned about the block
     * center with {@code facing} ({@code NORTH} and vertical facings mean no turn).
     */
    public Vec3 worldPosition(BlockPos pos, Direction facing) {
        // Pixels become block units centered on the block: x of 8 gives 0, x of 0 gives -0.5.
        float fx = position.x() / 16f - 0.5f;
        float fz = position.z() / 16f - 0.5f;
        // A quarter turn per facing about the vertical axis: facing EAST, a seat at pixel (8, 0,
        // 4) has fx 0 and fz -0.25, so dx is 0.25 and dz 0, placing it at block x + 0.75, z + 0.5.
        float dx = switch (facing) {
            case EAST -> -fz;
            case SOUTH -> -fx;
            case WEST -> fz;
            default -> fx;
        };
        float dz = switch (facing) {
            case EAST -> fx;
            case SOUTH -> -fz;
            case WEST -> -fx;
            default -> fz;
        };
        return new Vec3(
                pos.getX() + 0.5 + dx,
                pos.getY() + position.y() / 16f,
                pos.getZ() + 0.5 + dz);
    }
}

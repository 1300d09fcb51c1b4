/*
 * Places points along the bottom edge of a station's screen, one per row and centred on the
 * middle, and measures them through StationView.screenOn. offset gives a point's horizontal
 * displacement from the screen's centre as a world vector.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.StationView;

import java.util.Optional;

import org.joml.Vector3f;

/**
 * Points near the bottom of a station's screen, spread sideways by index, found by
 * {@link StationView#screenOn}.
 */
final class FromPlayer {

    /** Horizontal screen spacing between neighbouring points. */
    private static final float SPREAD = 0.05f;

    /** Vertical screen position of the points, near the bottom edge. */
    private static final float BOTTOM = 0.97f;

    private FromPlayer() {}

    /**
     * The horizontal offset of {@code row}'s point from the screen's middle at height
     * {@code face}, or zero when either cannot be found.
     */
    static Vector3f offset(StationView seat, float face, int row, int rows) {
        Optional<Vector3f> point = point(seat, face, row, rows);
        Optional<Vector3f> middle = seat.screenOn(0.5f, 0.5f, face);
        return point.isEmpty() || middle.isEmpty() ? new Vector3f()
                : point.get().sub(middle.get()).mul(1, 0, 1);
    }

    /** The point for {@code row} of {@code rows}, centred around the screen's middle. */
    static Optional<Vector3f> point(StationView seat, float face, int row, int rows) {
        // With rows 3, rows 0, 1 and 2 sit at 0.45, 0.5 and 0.55 across the screen.
        return seat.screenOn(0.5f + (row - (rows - 1) / 2f) * SPREAD, BOTTOM, face);
    }
}

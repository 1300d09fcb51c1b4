// Stand-in for Sable's Pose3dc: only what this project calls.
package dev.ryanhcode.sable.companion.math;

import org.joml.Matrix4d;

/** A read-only pose. */
public interface Pose3dc {
    Matrix4d bakeIntoMatrix(Matrix4d dest);
}

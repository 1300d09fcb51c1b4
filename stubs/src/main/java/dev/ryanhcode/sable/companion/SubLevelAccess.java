// Stand-in for Sable's SubLevelAccess: only what this project calls.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.Pose3dc;

/** A moving structure. */
public interface SubLevelAccess {
    Pose3dc logicalPose();
}

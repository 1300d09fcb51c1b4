// Stand-in for Sable's ClientSubLevelAccess: only what this project calls.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.Pose3dc;

/** A moving structure as the client draws it. */
public interface ClientSubLevelAccess extends SubLevelAccess {
    Pose3dc renderPose();
}

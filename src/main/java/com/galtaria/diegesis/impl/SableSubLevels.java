/*
 * Gives SubLevels the pose of whichever Sable sub-level contains a block, so that positions can
 * follow moving structures. install hands SubLevels a single instance, and from then on SubLevels
 * calls pose. pose looks up the containing sub-level and, if there is one, writes its render or
 * logical pose into the caller's matrix.
 */
package com.galtaria.diegesis.impl;

import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4d;

/**
 * Stations on moving structures, the one seam where we meet Sable. A block inside a sub-level
 * is not where it looks: the whole structure may be drifting and rotating, and everything a
 * station asks of the world has to move along with it.
 *
 * <p>DO NOT add imports from the {@code dev.ryanhcode.sable} API anywhere but here. Diegesis must
 * keep working when Sable is absent, and a stray import does not just fail to compile, it fails
 * later, when a client without the mod finally loads the class that names it.
 */
public final class SableSubLevels implements SubLevels.Bridge {

    private SableSubLevels() {
    }

    /** Must only be called when Sable is present. */
    public static void install() {
        // Replaces any bridge that is already installed.
        SubLevels.install(new SableSubLevels());
    }

    @Override
    public boolean pose(final Level level, final BlockPos pos, final boolean render,
                        final Matrix4d dest) {
        final SubLevelAccess sub = SableCompanion.INSTANCE.getContaining(level, pos);
        // With no containing sub-level, dest is left untouched, and false tells SubLevels to fall
        // back to the plain block position.
        if (sub == null) return false;
        // For rendering on the client, the interpolated pose; otherwise the logical one.
        final Pose3dc pose = render && sub instanceof final ClientSubLevelAccess client
                ? client.renderPose() : sub.logicalPose();
        pose.bakeIntoMatrix(dest);
        return true;
    }
}

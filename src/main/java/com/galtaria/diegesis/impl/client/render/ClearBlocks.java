/*
 * Finds the level blocks whose visual shapes get in the way of a focused station's camera shots,
 * and exposes them to chunk drawing through hides. keep runs with the current and leaving stations
 * and rescans when either one changes or the recheck interval passes. A scan collects blocks
 * overlapping a small room around each shot's lens and blocks crossed by sight lines from the
 * lens. publish replaces the set in a volatile field and marks every block that entered or left
 * it, so its chunk is rebuilt; clear publishes the empty set the same way.
 */
package com.galtaria.diegesis.impl.client.render;

import com.galtaria.diegesis.api.scene.CameraGlance;
import com.galtaria.diegesis.api.scene.CameraRig;
import com.galtaria.diegesis.api.scene.CameraShot;
import com.galtaria.diegesis.impl.client.ClientStation;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;

/**
 * Which level blocks stand in the way of a station's camera shots.
 *
 * <p>The blocks found are published as a hidden set, and every block whose hiding changed is marked
 * for a re-render so its chunk is rebuilt with or without it.
 *
 * <p>The set is looked for again when the stations change, or after a short interval otherwise.
 */
public final class ClearBlocks {
    /**
     * Half-width in blocks of the box around the lens that must be free of visual shapes, so the
     * box is 0.6 blocks across.
     */
    private static final double ROOM = 0.3;
    /**
     * Interval, in the units of dt, after which the same pair of stations is scanned again.
     */
    private static final float RECHECK = 0.5F;
    /**
     * Station-space X and Z coordinates forming a 3 by 3 grid of sight-line end points.
     */
    private static final float[] GRID = {2.0F, 8.0F, 14.0F};
    /**
     * Height of the grid's upper layer above the target, in station units.
     */
    private static final float RISE = 4.0F;
    /**
     * Shared empty set, so a frame with nothing to hide allocates nothing and hides can return on
     * isEmpty.
     */
    private static final LongOpenHashSet NONE = new LongOpenHashSet();

    /**
     * Volatile so readers on other threads see a complete set. A published set is never modified
     * afterwards; it is only ever replaced.
     */
    private static volatile LongOpenHashSet hidden = NONE;
    private static float sinceCheck;
    private static ClientStation checkedStation;
    private static ClientStation checkedLeaving;

    private ClearBlocks() {
    }

    /// Whether a block must not be drawn where the scene would otherwise put it.
    public static boolean hides(BlockPos pos) {
        // Read once into a local, so both checks use the same set even if publish replaces it in
        // between.
        LongOpenHashSet set = hidden;
        return !set.isEmpty() && set.contains(pos.asLong());
    }

    /// Whether the block at these coordinates must not be drawn.
    public static boolean hides(int x, int y, int z) {
        LongOpenHashSet set = hidden;
        return !set.isEmpty() && set.contains(BlockPos.asLong(x, y, z));
    }

    /// Keeps the hidden set up to date for the station being focused and the one being left,
    /// looking for the blocks again when either changes or the recheck interval has passed.
    public static void keep(ClientStation station, ClientStation leaving, float dt) {
        sinceCheck += dt;
        // Stations are compared by identity, and a change to either one forces an immediate scan.
        if (station == checkedStation && leaving == checkedLeaving && sinceCheck < RECHECK) {
            return;
        }
        sinceCheck = 0.0F;
        checkedStation = station;
        checkedLeaving = leaving;
        ClientLevel level = Minecraft.getInstance().level;
        // Each scan starts from an empty set, so blocks that are no longer in the way drop out.
        LongOpenHashSet found = new LongOpenHashSet();
        if (level != null) {
            collect(level, station, found);
            collect(level, leaving, found);
        }
        // Still published when there is no level, so the set becomes empty and no rebuild is
        // attempted.
        publish(level, found);
    }

    /// Gives everything back — nothing of the level stays hidden.
    public static void clear() {
        // Forgetting the checked stations makes the next keep call scan at once.
        checkedStation = null;
        checkedLeaving = null;
        publish(Minecraft.getInstance().level, NONE);
    }

    /// Publishes a new set, and re-makes the chunks whose hiding changed — a block's faces are
    /// baked into its chunk, so a block that stops hiding is drawn only once its chunk is re-made.
    private static void publish(ClientLevel level, LongOpenHashSet found) {
        LongOpenHashSet before = hidden;
        // Equal sets mean no block's hiding changed, so no chunk is touched.
        if (before.equals(found)) {
            return;
        }
        // An empty result collapses to NONE so hides takes its fast path.
        hidden = found.isEmpty() ? NONE : found;
        if (level == null) {
            return;
        }
        // Runs in both directions, because newly hidden and newly shown blocks each need their
        // chunk re-made.
        rebuildChanged(level, before, found);
        rebuildChanged(level, found, before);
    }

    private static void rebuildChanged(ClientLevel level, LongOpenHashSet from,
                                       LongOpenHashSet other) {
        LongIterator it = from.iterator();
        while (it.hasNext()) {
            long packed = it.nextLong();
            // Marks only positions that are in one set and not the other; with before {A, B} and
            // found {B, C}, the first call marks A and the second marks C.
            if (!other.contains(packed)) {
                BlockPos pos = BlockPos.of(packed);
                // Old and new state are the same block, since the call is made only to trigger the
                // rebuild.
                BlockState state = level.getBlockState(pos);
                // Flag 8 asks for an immediate rebuild.
                Minecraft.getInstance().levelRenderer.blockChanged(level, pos, state, state, 8);
            }
        }
    }

    private static void collect(ClientLevel level, ClientStation station, LongOpenHashSet found) {
        // An absent station, a station without a scene, or a scene whose clear-view options leave
        // blocks off contributes nothing.
        if (station == null || station.scene() == null) {
            return;
        }
        if (!station.scene().definition().clearView().blocks()) {
            return;
        }
        CameraRig rig = station.scene().definition().camera();
        // An empty context makes the shapes independent of any entity.
        CollisionContext context = CollisionContext.empty();
        // Every camera the rig can use is checked (main shot, seats, inventory view and glances),
        // so all of them are kept clear, not only the one in use.
        shot(level, station, rig.position(), rig.target(), context, found);
        for (CameraShot seat : rig.seats().values()) {
            shot(level, station, seat.position(), seat.target(), context, found);
        }
        rig.inventory().ifPresent(inventory ->
                shot(level, station, inventory.position(), inventory.target(), context, found));
        for (CameraGlance glance : rig.glances()) {
            shot(level, station, glance.position(), glance.target(), context, found);
        }
    }

    /// Collects the blocks one shot is blocked by.
    ///
    /// Blocks whose visual shape overlaps the room around the lens are taken, then those crossing
    /// the line from the lens to the target and the lines to a grid over the station, at the
    /// target's height and above it. The station's own block is never taken.
    private static void shot(ClientLevel level, ClientStation station, Vector3fc position,
                             Vector3fc target, CollisionContext context, LongOpenHashSet found) {
        // Shot positions are in station space and are converted to level coordinates before any
        // block lookup.
        Vec3 camera = station.toLevel(position.x(), position.y(), position.z());
        BlockPos own = station.pos();
        AABB room = new AABB(camera, camera).inflate(ROOM);
        VoxelShape roomShape = Shapes.create(room);
        // Covers every block cell the room box touches. The position handed out may be reused
        // between iterations, so only its packed long is stored.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(room.minX, room.minY,
                room.minZ), BlockPos.containing(room.maxX, room.maxY, room.maxZ))) {
            if (pos.equals(own)) {
                continue;
            }
            VoxelShape shape = level.getBlockState(pos).getVisualShape(level, pos, context);
            // The shape is moved into level coordinates before the AND test, so a block counts
            // only if its actual shape overlaps the room, not merely its cell.
            if (!shape.isEmpty() && Shapes.joinIsNotEmpty(shape.move(pos.getX(), pos.getY(),
                    pos.getZ()), roomShape, BooleanOp.AND)) {
                found.add(pos.asLong());
            }
        }
        // The direct line from the lens to the target.
        sight(level, own, camera, station.toLevel(target.x(), target.y(), target.z()), context,
                found);
        // Two layers, one at the target's height and one RISE above it, add 18 more lines per
        // shot.
        for (float rise : new float[]{0.0F, RISE}) {
            for (float x : GRID) {
                for (float z : GRID) {
                    sight(level, own, camera, station.toLevel(x, target.y() + rise, z), context,
                            found);
                }
            }
        }
    }

    /// Walks one straight line, adding every block whose visual shape it crosses.
    private static void sight(ClientLevel level, BlockPos own, Vec3 from, Vec3 to,
                              CollisionContext context, LongOpenHashSet found) {
        // Returning null from the visitor keeps the walk going, so every crossed block is
        // collected, not just the first.
        BlockGetter.traverseBlocks(from, to, context, (ctx, pos) -> {
            if (!pos.equals(own)) {
                VoxelShape shape = level.getBlockState(pos).getVisualShape(level, pos, ctx);
                // Clipping against the real shape skips cells the line passes through without
                // touching the block, such as the empty half of a slab.
                if (!shape.isEmpty() && shape.clip(from, to, pos) != null) {
                    found.add(pos.asLong());
                }
            }
            return null;
        }, ctx -> null);
    }
}

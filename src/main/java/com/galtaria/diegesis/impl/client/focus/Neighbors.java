/*
 * Finds the other stations around the viewed one that the camera may move to, and assigns each to
 * the view edge it lies beyond. It also decides when the camera has rested in an edge zone long
 * enough to switch. watch runs each frame with the camera's view coordinates and elapsed time: it
 * rescans on a timer or when the station changes, then updates the spent edges and the rest timer.
 * towards and found read the same cache. Call reset when a new view begins, so the opening spent
 * pass runs again.
 */
package com.galtaria.diegesis.impl.client.focus;

import com.galtaria.diegesis.api.scene.CameraGlance;
import com.galtaria.diegesis.api.scene.CameraNeighbors;
import com.galtaria.diegesis.api.scene.CameraRig;
import com.galtaria.diegesis.api.scene.InventoryDrawer;
import com.galtaria.diegesis.api.scene.SceneDefinition;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.StationRegistry;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.DiegesisClientRuntime;
import com.galtaria.diegesis.impl.client.scene.SceneLibrary;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The camera-move neighbors of the station being viewed.
 *
 * <p>Scanned on an interval and whenever the viewed station changes, and cached in
 * between. Also tracks which edges are spent: an edge whose zone the camera has
 * triggered is not offered again until the camera leaves that zone and returns.
 */
final class Neighbors {
    /**
     * Interval, in the units of dt, between the timed rescans in watch.
     */
    private static final float RESCAN = 0.25f;

    /** One neighbor the camera can move to. {@code edge} is the view edge, relative to
     *  the station's camera, that the neighbor lies off. */
    record Neighbor(InventoryDrawer.Side edge, BlockPos pos, StationType type, CameraNeighbors rules) {}

    /**
     * Holds at most one neighbor per edge, the nearest by squared distance, and is rebuilt from
     * empty on every scan.
     */
    private final Map<InventoryDrawer.Side, Neighbor> found = new EnumMap<>(InventoryDrawer.Side.class);
    /**
     * Edges that have fired or that the camera started inside stay here until the camera is
     * outside that edge's zone.
     */
    private final Set<InventoryDrawer.Side> spent = EnumSet.noneOf(InventoryDrawer.Side.class);
    /**
     * A different position forces an immediate rescan; null after reset forces one on the next
     * call.
     */
    private BlockPos scannedFrom;
    private float scanWait;
    /**
     * restingAt is the edge whose zone the camera is resting in, and resting is the time
     * accumulated there.
     */
    private InventoryDrawer.Side restingAt;
    private float resting;
    /** True until the first update after a reset. */
    private boolean fresh = true;

    void reset() {
        found.clear();
        spent.clear();
        scannedFrom = null;
        restingAt = null;
        resting = 0f;
        fresh = true;
    }

    /**
     * The neighbor the camera should switch to, if it is within that neighbor's edge
     * zone and has rested there long enough -- else {@code null}.
     *
     * @param free   no viewer is interacting; resting only counts while this is true
     */
    Neighbor watch(ClientStation station, float u, float v, float dt, boolean free) {
        // When the viewed scene disables neighbors, the cache is emptied but the spent edges and
        // the rest timer are left as they are.
        CameraNeighbors rules = rules(station.scene().definition());
        if (!rules.enabled()) {
            found.clear();
            return null;
        }
        scanWait -= dt;
        // The position check catches a change of station between timed scans.
        if (scanWait <= 0f || !station.pos().equals(scannedFrom)) {
            scan(station, rules);
            scanWait = RESCAN;
        }
        if (fresh) {
            // Edges the camera already starts inside are spent, so the opening view
            // cannot trigger a move by itself.
            fresh = false;
            for (InventoryDrawer.Side edge : InventoryDrawer.Side.values()) {
                if (Glance.distance(edge, u, v) <= rules.zone()) spent.add(edge);
            }
        }
        // Leaving a zone makes its edge available again.
        spent.removeIf(edge -> Glance.distance(edge, u, v) > rules.zone());
        InventoryDrawer.Side at = null;
        // EnumMap iterates in enum declaration order, so if the camera is inside two available
        // zones at once, such as at a corner, the side declared first wins.
        for (InventoryDrawer.Side edge : found.keySet()) {
            if (!spent.contains(edge) && Glance.distance(edge, u, v) <= rules.zone()) {
                at = edge;
                break;
            }
        }
        // Leaving all available zones, or any viewer interaction, drops the accumulated rest, so
        // the delay must be met in one unbroken stretch.
        if (at == null || !free) {
            restingAt = null;
            resting = 0f;
            return null;
        }
        if (at != restingAt) {
            // The rest timer starts afresh when the edge being rested on changes.
            restingAt = at;
            resting = 0f;
        }
        resting += dt;
        // Example: with delay 0.5 and dt 0.2, the third frame in the zone reaches about 0.6 and
        // returns the neighbor. The edge is then spent and will not fire again until the camera
        // leaves its zone.
        if (resting < rules.delay()) return null;
        resting = 0f;
        spent.add(at);
        return found.get(at);
    }

    /**
     * The neighbor lying off the given edge, whether or not the camera is near it.
     */
    Neighbor towards(ClientStation station, InventoryDrawer.Side edge) {
        // Unlike watch, this rescans only on a position change, not on the timer, and it leaves
        // the spent edges and the rest timer alone.
        CameraNeighbors rules = rules(station.scene().definition());
        if (!rules.enabled()) return null;
        if (!station.pos().equals(scannedFrom)) {
            scan(station, rules);
            scanWait = RESCAN;
        }
        return found.get(edge);
    }

    /** The neighbor standing off each edge of this station, if any, as last scanned. */
    Map<InventoryDrawer.Side, Neighbor> found() {
        // Returns the live cache itself, so its contents change at the next scan or reset.
        return found;
    }

    /** The neighbor rules of a given scene. */
    static CameraNeighbors rules(SceneDefinition scene) {
        return scene.camera().neighbors();
    }

    private void scan(ClientStation station, CameraNeighbors rules) {
        found.clear();
        scannedFrom = station.pos();
        var mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // With no player, found is already empty and scannedFrom already set, so the empty result
        // stands until the timer or a position change triggers a rescan.
        if (player == null) return;
        Level level = player.level();
        SceneDefinition scene = station.scene().definition();
        CameraRig rig = scene.camera();
        Set<InventoryDrawer.Side> taken = EnumSet.noneOf(InventoryDrawer.Side.class);
        // Edges already used by a glance or the inventory drawer get no neighbor.
        for (CameraGlance glance : rig.glances()) glance.edge().ifPresent(taken::add);
        scene.inventoryDrawer().ifPresent(drawer -> taken.add(drawer.side()));
        Vec3 eye = station.toLevel(rig.position().x(), rig.position().y(), rig.position().z());
        // Only the horizontal part of the eye-to-target direction defines forward.
        Vec3 look = station.toLevel(rig.target().x(), rig.target().y(), rig.target().z()).subtract(eye);
        Vec3 forward = new Vec3(look.x, 0, look.z);
        // A camera looking straight up or down has no horizontal forward, so no neighbors are
        // found.
        if (forward.lengthSqr() < 1.0e-6) return;
        forward = forward.normalize();
        // right is forward turned a quarter turn in the horizontal plane; for forward (0,0,1) it
        // is (-1,0,0).
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        Vec3 here = station.pos().getCenter();
        Map<InventoryDrawer.Side, Double> nearest = new EnumMap<>(InventoryDrawer.Side.class);
        int range = rules.range();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Searches one layer above and below and range blocks out horizontally; a range of 2
        // checks 3 x 5 x 5 - 1 = 74 positions.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -range; dx <= range; dx++) {
                for (int dz = -range; dz <= range; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    at.set(station.pos().getX() + dx, station.pos().getY() + dy, station.pos().getZ() + dz);
                    BlockState state = level.getBlockState(at);
                    StationType type = StationRegistry.find(state).orElse(null);
                    if (type == null) continue;
                    BlockPos neighborPos = at.immutable();
                    SceneDefinition theirs = SceneLibrary.INSTANCE.scene(type.scene());
                    if (theirs == null || !rules(theirs).enabled()) continue;
                    // Only a station's anchor block counts as the neighbor.
                    if (!type.anchor().resolve(level, neighborPos, state).equals(neighborPos)) continue;
                    if (neighborPos.equals(station.pos())) continue;
                    if (!DiegesisClientRuntime.mayOpen(player, type, neighborPos, state)) continue;
                    if (!DiegesisClientRuntime.joinsNeighbors(station.type(), type)) continue;
                    Vec3 away = neighborPos.getCenter().subtract(here);
                    double across = away.dot(right);
                    double along = away.dot(forward);
                    // Uses the dominant axis relative to the camera, and ties go to LEFT or RIGHT.
                    // Example: with forward (1,0,0), right is (0,0,1); an offset of (2,0,1) gives
                    // across 1 and along 2, so the neighbor lands on TOP.
                    InventoryDrawer.Side edge = Math.abs(across) >= Math.abs(along)
                            ? (across > 0 ? InventoryDrawer.Side.RIGHT : InventoryDrawer.Side.LEFT)
                            : (along > 0 ? InventoryDrawer.Side.TOP : InventoryDrawer.Side.BOTTOM);
                    double distance = away.lengthSqr();
                    // A station off a taken edge is dropped, not moved to another edge.
                    if (taken.contains(edge)) continue;
                    // Keeps the strictly nearer station; on equal distance the one scanned first
                    // (lowest dy, then dx, then dz) stays.
                    if (nearest.containsKey(edge) && nearest.get(edge) <= distance) continue;
                    nearest.put(edge, distance);
                    // Each neighbor carries the viewed station's rules, not its own.
                    found.put(edge, new Neighbor(edge, neighborPos, type, rules));
                }
            }
        }
    }
}

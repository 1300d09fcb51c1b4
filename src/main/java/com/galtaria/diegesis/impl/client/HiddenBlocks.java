/*
 * Tracks which block positions the client withholds from rendering, plus positions just revealed
 * that await their rebuild. `sync` replaces the hidden set and redraws only the positions whose
 * state changed. Revealed positions enter `SHOWING` until `built` marks them rebuilt and `frame`
 * has aged them past `FRAMES_AFTER_BUILT`, or until `MOST_FRAMES` pass without a rebuild.
 * `isHidden` and `isStoodIn` answer per-position queries. Concurrent collections are used because
 * `built` may be called from another thread than `frame` and `sync`.
 */
package com.galtaria.diegesis.impl.client;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-side set of block positions that are withheld from rendering, plus
 * the positions that were just revealed and are still waiting to be rebuilt.
 *
 * <p>Both sets are usually empty, so every query checks that first as the
 * fast path.
 */
public final class HiddenBlocks {

    private HiddenBlocks() {
    }

    private static final Set<BlockPos> HIDDEN = ConcurrentHashMap.newKeySet();

    /**
     * Positions that were revealed and are still being tracked until their
     * rebuild has shown up.
     */
    private static final Map<BlockPos, Showing> SHOWING = new ConcurrentHashMap<>();

    /** Frames a revealed position stays tracked after its rebuild was seen. */
    private static final int FRAMES_AFTER_BUILT = 2;

    /** Frames after which a revealed position is dropped regardless. */
    private static final int MOST_FRAMES = 30;

    /**
     * Per-position reveal state. `frames` and `sinceBuilt` are changed only inside `frame`.
     */
    private static final class Showing {

        /** Set once the position has been rebuilt; may be set from another thread. */
        private volatile boolean built;

        /** Frames since this position was revealed. */
        private int frames;

        /** Frames since {@linkplain #built} was set. */
        private int sinceBuilt;
    }

    public static boolean isHidden(BlockPos pos) {
        return !HIDDEN.isEmpty() && HIDDEN.contains(pos);
    }

    /**
     * Whether this position is hidden or was revealed and is still being
     * tracked.
     */
    public static boolean isStoodIn(BlockPos pos) {
        return isHidden(pos) || !SHOWING.isEmpty() && SHOWING.containsKey(pos);
    }

    /**
     * Marks the revealed {@code pos} as rebuilt. A no-op for a position that
     * is not being tracked.
     */
    public static void built(BlockPos pos) {
        if (!SHOWING.isEmpty()) {
            Showing showing = SHOWING.get(pos);
            if (showing != null) {
                showing.built = true;
            }
        }
    }

    /** Coordinate form of {@link #built(BlockPos)}. */
    public static void built(int x, int y, int z) {
        if (SHOWING.isEmpty()) {
            return;
        }
        // Linear scan over all tracked entries, since callers of this form have no `BlockPos` to
        // look up by.
        for (Map.Entry<BlockPos, Showing> entry : SHOWING.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() == x && pos.getY() == y && pos.getZ() == z) {
                entry.getValue().built = true;
            }
        }
    }

    /**
     * Ages every tracked position by one frame and forgets the ones that are
     * done or have waited too long.
     */
    public static void frame() {
        if (SHOWING.isEmpty()) {
            return;
        }
        // Trace: a position rebuilt after its fourth frame reaches `sinceBuilt` 1, 2 and 3 on the
        // following frames, and is removed on the third because 3 > 2. A position never reported
        // as built is removed when `frames` reaches 31.
        SHOWING.values().removeIf(showing -> {
            showing.frames++;
            if (showing.built) {
                showing.sinceBuilt++;
            }
            return showing.sinceBuilt > FRAMES_AFTER_BUILT
                    || showing.frames > MOST_FRAMES;
        });
    }

    /**
     * Whether the block at these integer coordinates is hidden, for callers
     * that have no {@link BlockPos}. Scans the whole set.
     */
    public static boolean isHidden(int x, int y, int z) {
        if (HIDDEN.isEmpty()) {
            return false;
        }
        for (BlockPos pos : HIDDEN) {
            if (pos.getX() == x && pos.getY() == y && pos.getZ() == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes {@code wanted} the hidden set. Positions that stop being hidden
     * start being tracked as revealed, and every position whose state changed
     * is redrawn.
     */
    static void sync(Set<BlockPos> wanted) {
        if (HIDDEN.equals(wanted)) {
            return;
        }
        // `changed` is the symmetric difference of old and wanted. For example, hidden {A,B} and
        // wanted {B,C} give {A,C}. A then starts reveal tracking, while C drops any stale
        // tracking.
        Set<BlockPos> changed = new HashSet<>(HIDDEN);
        changed.addAll(wanted);
        changed.removeIf(pos -> HIDDEN.contains(pos) && wanted.contains(pos));
        for (BlockPos pos : changed) {
            if (wanted.contains(pos)) {
                // Hidden again: any earlier reveal tracking is stale.
                SHOWING.remove(pos);
            } else {
                // Revealed: track it until its rebuild is seen.
                SHOWING.put(pos, new Showing());
            }
        }
        // The shared set is updated in place rather than replaced, so both lines together leave
        // `HIDDEN` equal to `wanted`.
        HIDDEN.retainAll(wanted);
        HIDDEN.addAll(wanted);
        // Only the positions that actually changed are redrawn.
        Minecraft minecraft = Minecraft.getInstance();
        for (BlockPos pos : changed) {
            // Without a loaded level, nothing is redrawn, but the sets above are still updated.
            if (minecraft.level != null) {
                BlockState state = minecraft.level.getBlockState(pos);
                // The same state is passed as old and new because only visibility changed, not the
                // block.
                minecraft.levelRenderer.blockChanged(minecraft.level, pos, state, state, 8);
            }
        }
    }
}

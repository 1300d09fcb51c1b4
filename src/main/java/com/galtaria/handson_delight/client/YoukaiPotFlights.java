/*
 * Keeps, on the client only, a per-position tally of stacks flying out of each pot and the current
 * ladle angle, so renderers can query them by block position. Callers report events through
 * coming, landed, clear and stirred, and renderers read back through flying and swirl. Both tables
 * belong to one level: most calls first run forgetOtherLevels, which wipes everything when the
 * client's level object changes. Flight entries expire lazily: live() checks the deadline on each
 * read and drops an entry whose time has passed, so no timer or tick is needed.
 */
package com.galtaria.handson_delight.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Client-only memory of what every pot is doing on screen right now - which
 * stacks are mid-flight out of the pot and how far the stirring ladle has
 * swung.
 *
 * <p>Flights are remembered with a deadline, not only a removal signal: once
 * the deadline has passed the flight counts as landed, so a missed landing
 * never strands a stack forever in the air.
 */
public final class YoukaiPotFlights {
    /** Extra time added after a flight's own duration before it counts as landed. */
    private static final int SETTLE_MS = 250;

    /** The flying stacks of one pot, as a count against a clock. */
    private record Flights(int count, long until) {}

    /**
     * One entry per pot with at least one stack in the air; an entry with count 0 is never stored,
     * because landed removes it instead.
     */
    private static final Map<BlockPos, Flights> FLYING = new HashMap<>();
    /**
     * Holds only non-zero angles, since stirred removes a pot whose angle is 0 and swirl() reports
     * a missing pot as 0.
     */
    private static final Map<BlockPos, Float> SWIRLS = new HashMap<>();

    /** The level the tables belong to, forgotten wholesale when it changes. */
    private static WeakReference<Level> kept = new WeakReference<>(null);

    /**
     * All state is static, so the class is never instantiated.
     */
    private YoukaiPotFlights() {}

    /**
     * {@code count} new stacks are on their way out of the pot and will be in
     * the air for {@code flightSeconds}.
     */
    static void coming(BlockPos pos, int count, float flightSeconds) {
        // Runs before the merge so a position left over from the previous level is not added onto.
        forgetOtherLevels();
        Flights now = live(pos);
        // For example, 0.5 seconds of flight gives a deadline 500 + 250 = 750 ms from now.
        long until = Util.getMillis() + (long) (flightSeconds * 1000f) + SETTLE_MS;
        // The key is made immutable because a mutable BlockPos could change after being stored and
        // the entry could then never be found again.
        FLYING.put(pos.immutable(), new Flights(
                (now == null ? 0 : now.count()) + count,
                // The later deadline wins: a shorter new flight must never
                // let a stack that is still airborne count as landed.
                Math.max(until, now == null ? 0 : now.until())));
    }

    /** One flight of this pot has landed. */
    static void landed(BlockPos pos) {
        // Going through live() means a landing reported after the deadline finds nothing and does
        // nothing.
        Flights now = live(pos);
        // Counting down from 2 leaves 1 with the same deadline; the last landing removes the entry
        // outright.
        if (now == null || now.count() <= 1) FLYING.remove(pos); else FLYING.put(pos.immutable(), new Flights(now.count() - 1, now.until()));
    }

    /** Forgets every flight of this pot. */
    static void clear(BlockPos pos) {
        // Drops the whole tally, whatever the count or deadline.
        FLYING.remove(pos);
    }

    /**
     * Records the ladle angle for one pot; it replaces the old value rather than adding to it.
     */
    static void stirred(BlockPos pos, float swirl) {
        forgetOtherLevels();
        // An angle of exactly 0 removes the entry, which reads back the same as never having been
        // stirred.
        if (swirl == 0f) SWIRLS.remove(pos); else SWIRLS.put(pos.immutable(), swirl);
    }

    /** Degrees by which the pot's ladle is turned; 0 for an unknown pot. */
    public static float swirl(BlockPos pos) {
        forgetOtherLevels();
        // A missing entry unboxes to nothing, so it is mapped to 0 below instead of being unboxed
        // directly.
        Float swirl = SWIRLS.get(pos);
        return swirl == null ? 0f : swirl;
    }

    /** How many of this pot's stacks are currently mid-flight. */
    public static int flying(BlockPos pos) {
        forgetOtherLevels();
        // An expired flight counts as 0 here and is removed as a side effect of the read.
        Flights now = live(pos);
        return now == null ? 0 : now.count();
    }

    /**
     * Drops the tables when the level changes: positions are reused across
     * worlds and a stale entry must not carry over into the next one.
     */
    private static void forgetOtherLevels() {
        // Reads the client's current level, which is null when no world is loaded.
        Level level = Minecraft.getInstance().level;
        // Compares by identity; a weak reference lets an unloaded level be collected, after which
        // get() gives null and the next non-null level triggers a wipe.
        if (level != kept.get()) {
            kept = new WeakReference<>(level);
            FLYING.clear();
            SWIRLS.clear();
        }
    }

    /**
     * What is in the air <i>now</i>: a past deadline means the flight has
     * landed whether or not the landing was reported, so it is dropped.
     */
    private static Flights live(BlockPos pos) {
        // Example: with a deadline of 1000 ms, a read at 1000 still sees the flight and a read at
        // 1001 removes it.
        Flights now = FLYING.get(pos);
        if (now == null || Util.getMillis() <= now.until()) return now;
        FLYING.remove(pos);
        return null;
    }
}

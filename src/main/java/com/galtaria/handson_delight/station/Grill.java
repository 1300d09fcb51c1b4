/*
 * Keeps six independent spots, each with down and up doneness from 0 to 1 and a hand-laid flag.
 * They change through the same frying, turning and clearing steps as a single pan, but by spot
 * index. One dueToSend covers all spots by folding each spot's quantised state into a single int,
 * and save writes the six entries only when some spot has been touched.
 */
package com.galtaria.handson_delight.station;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

/**
 * A grill's hand-cooking state: how done the down and up sides of each of its spots are, whether
 * each was laid by hand, when each was last turned, and one throttle on sending changes.
 */
public final class Grill {
    /** Number of spots on the grill. */
    public static final int PLACES = 6;
    /** Steps per side in the sent state. */
    private static final int STEPS = 16;

    /**
     * Indexed by spot 0 to 5; any other index throws.
     */
    private final float[] down = new float[PLACES];
    private final float[] up = new float[PLACES];
    /** Which spots the player laid by hand. */
    private final boolean[] byHand = new boolean[PLACES];
    /** The game time of each spot's last turn; far in the past before any turn. */
    private final long[] turnedAt = new long[PLACES];
    /** The state last sent, so each change is sent once. */
    private int sent = -1;

    public Grill() {
        // Half of Long.MIN_VALUE leaves room to subtract it from a game time without overflow.
        Arrays.fill(turnedAt, Long.MIN_VALUE / 2);
    }

    public float down(int place) {
        return down[place];
    }

    public float up(int place) {
        return up[place];
    }

    /** Whether the player laid what the spot holds by hand. */
    public boolean byHand(int place) {
        return byHand[place];
    }

    /** Whether a hand-laid spot has its down side done and waits to be turned. */
    public boolean waits(int place) {
        return byHand[place] && down[place] >= 1f && up[place] < 1f;
    }

    /** Marks the spot as laid by hand. */
    void layByHand(int place) {
        // Leaves the spot's doneness as it is.
        byHand[place] = true;
    }

    /** When the spot was last turned. */
    long turnedAt(int place) {
        return turnedAt[place];
    }

    /** Hands the spot back to Farmer's Delight and clears its doneness. */
    public void farmersDelightsWay(int place) {
        byHand[place] = false;
        down[place] = 0;
        up[place] = 0;
    }

    /** Cooks the spot's down side by {@code amount}. */
    void grill(int place, float amount) {
        down[place] = Math.min(1f, down[place] + amount);
    }

    /** Cooks the spot's down side by {@code amount} and sets the up side to match. */
    void grillThrough(int place, float amount) {
        down[place] = Math.min(1f, down[place] + amount);
        // Both sides now match, so the spot finishes without a turn.
        up[place] = down[place];
    }

    /** Swaps the spot's sides; {@code now} is the game time of the turn. */
    void turn(int place, long now) {
        float was = down[place];
        down[place] = up[place];
        up[place] = was;
        turnedAt[place] = now;
    }

    /** Clears the spot's doneness. */
    void done(int place) {
        // Unlike farmersDelightsWay, this keeps the spot's hand-laid flag.
        down[place] = 0;
        up[place] = 0;
    }

    boolean dueToSend() {
        int now = 0;
        for (int place = 0; place < PLACES; place++) {
            // Folds the spots in order, multiplying by 31 at each step; a lone spot with down 1,
            // up 0 and laid by hand adds (16 × 17 + 0) × 2 + 1 = 545.
            now = now * 31
                    + (Mth.floor(down[place] * STEPS) * (STEPS + 1) + Mth.floor(up[place] * STEPS)) * 2
                    + (byHand[place] ? 1 : 0);
        }
        if (now == sent) {
            return false;
        }
        sent = now;
        return true;
    }

    public void save(CompoundTag tag) {
        // Every spot gets an entry, empty when untouched, so list position stays equal to spot
        // index.
        ListTag places = new ListTag();
        boolean any = false;
        for (int place = 0; place < PLACES; place++) {
            CompoundTag one = new CompoundTag();
            if (byHand[place] || down[place] > 0 || up[place] > 0) {
                one.putBoolean("by_hand", byHand[place]);
                one.putFloat("down", down[place]);
                one.putFloat("up", up[place]);
                any = true;
            }
            places.add(one);
        }
        // A grill with no touched spot writes no places key at all.
        if (any) {
            tag.put("places", places);
        }
    }

    public void load(CompoundTag tag) {
        ListTag places = tag.getList("places", Tag.TAG_COMPOUND);
        for (int place = 0; place < PLACES; place++) {
            // Spots past the list's end, or all of them when the key is missing, load cleared;
            // turn times are not stored.
            CompoundTag one = place < places.size() ? places.getCompound(place) : new CompoundTag();
            byHand[place] = one.getBoolean("by_hand");
            down[place] = one.getFloat("down");
            up[place] = one.getFloat("up");
        }
    }
}

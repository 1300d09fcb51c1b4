/*
 * Keeps one pan's hand-cooking progress as two doneness values from 0 to 1, for the down and up
 * sides, scaled to the current batch. Frying raises only the down side and turn swaps the sides,
 * so both sides finish only after a turn, and waits marks the moment in between. dueToSend reports
 * each change of the quantised state once.
 */
package com.galtaria.handson_delight.station;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * One frying pan's hand-cooking state: how done the down and up sides are, the batch size, who
 * laid the food, when it was last turned, and a throttle on sending changes.
 */
public final class Frying {
    /** Steps per side in the sent state. */
    private static final int STEPS = 16;

    private float down;
    private float up;
    /** The batch size the doneness is measured against. */
    private int batch;
    /** Whether the player laid the current food by hand. */
    private boolean byHand;
    /** Who laid it, when known. */
    private UUID cook;
    /** The game time of the last turn; far in the past before any turn. */
    private long turnedAt = Long.MIN_VALUE / 2;
    /** The state last sent, so each change is sent once. */
    private int sent = -1;

    public float down() {
        return down;
    }

    public float up() {
        return up;
    }

    public int batch() {
        return batch;
    }

    public boolean byHand() {
        return byHand;
    }

    /** Whether hand-laid food has its down side done and waits to be turned. */
    public boolean waits() {
        return byHand && down >= 1.0F && up < 1.0F;
    }

    /** Who laid the food by hand. */
    UUID cook() {
        return cook;
    }

    /** When the food was last turned. */
    long turnedAt() {
        return turnedAt;
    }

    /** Marks the food as laid by hand, by {@code cook} when known. */
    void byHand(@org.jetbrains.annotations.Nullable UUID cook) {
        // A null cook keeps any cook already recorded.
        this.byHand = true;
        if (cook != null) {
            this.cook = cook;
        }
    }

    /** Hands the cooking back to Farmer's Delight and clears the doneness. */
    public void farmersDelightsWay() {
        byHand = false;
        reset();
    }

    /** Clears both sides' doneness and the batch. */
    void reset() {
        down = 0.0F;
        up = 0.0F;
        this.batch = 0;
    }

    /** Cooks the down side by {@code amount}. */
    void fry(float amount) {
        down = Math.min(1.0F, down + amount);
    }

    /** Cooks the down side by {@code amount} and sets the up side to match. */
    void fryThrough(float amount) {
        down = Math.min(1.0F, down + amount);
        up = down;
    }

    /** Swaps the sides; {@code now} is the game time of the turn. */
    void turn(long now) {
        float was = down;
        down = up;
        up = was;
        turnedAt = now;
    }

    /** Sets the batch size, rescaling the doneness when the size changes. */
    void batch(int batch) {
        // Doneness scales by the square root of the old size over the new one: going from 4 items
        // to 1, the scale is 2 and down 0.3 becomes 0.6. A first size or a zero size skips the
        // scaling.
        if (this.batch > 0 && batch > 0 && batch != this.batch) {
            float scale = (float) Math.sqrt((float) this.batch / batch);
            down = Math.min(1.0F, down * scale);
            up = Math.min(1.0F, up * scale);
        }
        this.batch = batch;
    }

    boolean dueToSend() {
        int now = state();
        if (now == sent) {
            return false;
        }
        sent = now;
        return true;
    }

    private int state() {
        // Each side is cut to 16 steps, so finer changes are not sent. Down 0.5 and up 0.25 give 8
        // × 17 + 4 = 140, and batch 2 laid by hand packs to (140 × 31 + 2) × 2 + 1 = 8685.
        int steps = Mth.floor(down * STEPS) * (STEPS + 1) + Mth.floor(up * STEPS);
        return (steps * 31 + batch) * 2 + (byHand ? 1 : 0);
    }

    public void save(CompoundTag tag) {
        // an untouched pan writes nothing
        if (byHand || down > 0 || up > 0) {
            tag.putBoolean("by_hand", byHand);
            tag.putFloat("down", down);
            tag.putFloat("up", up);
            tag.putInt("batch", batch);
        }
    }

    public void load(CompoundTag tag) {
        // Missing keys read as false or 0, so an untouched pan's empty tag loads cleared; cook and
        // turnedAt are not stored.
        byHand = tag.getBoolean("by_hand");
        down = tag.getFloat("down");
        up = tag.getFloat("up");
        batch = tag.getInt("batch");
    }
}

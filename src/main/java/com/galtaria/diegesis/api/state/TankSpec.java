/*
 * Immutable description of one tank whose compact constructor requires capacity and pour rate of
 * at least 1, so every wither passes the same check. of supplies defaults and each wither returns
 * a new record with one field replaced; StationState uses capacity to trim contents and initial as
 * starting and fallback contents.
 */
package com.galtaria.diegesis.api.state;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Static description of a tank.
 */
public record TankSpec(
        /** Capacity in millibuckets. */
        int capacity,
        /** Which liquids the tank holds. */
        Predicate<ResourceLocation> accepts,
        /** Pour rate, in millibuckets per second. */
        int pourRate,
        /** Whether the tank's liquid is kept. */
        boolean keep,
        /** Starting contents. */
        TankContents initial) {

    public TankSpec {
        if (capacity < 1) {
            throw new IllegalArgumentException("A tank needs a capacity, got " + capacity);
        }
        if (pourRate < 1) {
            throw new IllegalArgumentException("pourRate must be positive, got " + pourRate);
        }
    }

    /** Defaults: accepts anything, pours 1000 mb a second, not kept, starts empty. */
    public static TankSpec of(int capacity) {
        return new TankSpec(capacity, liquid -> true, 1000, false, TankContents.EMPTY);
    }

    public TankSpec accepts(Predicate<ResourceLocation> value) {
        return new TankSpec(capacity, value, pourRate, keep, initial);
    }

    /**
     * Passes through the compact constructor, so a rate below 1 throws here.
     */
    public TankSpec pourRate(int millibucketsPerSecond) {
        return new TankSpec(capacity, accepts, millibucketsPerSecond, keep, initial);
    }

    /** Marks the liquid as kept (see {@link #keep}). */
    public TankSpec kept() {
        return new TankSpec(capacity, accepts, pourRate, true, initial);
    }

    /**
     * Starts filled with {@code amount} mb of {@code liquid} (capped at capacity).
     */
    public TankSpec filledWith(ResourceLocation liquid, int amount) {
        // amount is capped at capacity first; a non-positive amount yields empty contents through
        // TankContents.of.
        return new TankSpec(capacity, accepts, pourRate, keep, TankContents.of(liquid, Math.min(amount, capacity)));
    }
}

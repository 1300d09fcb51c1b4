/*
 * Supplies the time multiples for the pot, skillet, stove and kettle, preferring a tag of times
 * received from the other side over the local config. write packs the local values under four
 * keys, and receive installs such a tag. clear drops it, so the getters fall back to HandsOnConfig
 * again.
 */
package com.galtaria.handson_delight;

import net.minecraft.nbt.CompoundTag;

/**
 * How long the stations take, as the server set them.
 * <p>
 * Until times are received, this side's own configured times are used.
 */
public final class CookingTimes {
    private static final String POT = "cooking_pot";
    private static final String SKILLET = "skillet";
    private static final String STOVE = "stove";
    private static final String KETTLE = "kettle";

    /**
     * Volatile because it is shared across threads; null means nothing was received.
     */
    private static volatile CompoundTag received;

    private CookingTimes() {
    }

    /** The times this side is cooking with, to be sent to the other side. */
    public static CompoundTag write() {
        CompoundTag times = new CompoundTag();
        times.putFloat(POT, HandsOnConfig.cookingPotTime());
        times.putFloat(SKILLET, HandsOnConfig.skilletTime());
        times.putFloat(STOVE, HandsOnConfig.stoveTime());
        times.putFloat(KETTLE, HandsOnConfig.kettleTime());
        return times;
    }

    /** Received times replace the ones from this side's file. */
    public static void receive(CompoundTag times) {
        received = times;
    }

    /** Back to this side's own times. */
    public static void clear() {
        received = null;
    }

    public static float cookingPot() {
        return read(POT, HandsOnConfig.cookingPotTime());
    }

    public static float skillet() {
        return read(SKILLET, HandsOnConfig.skilletTime());
    }

    public static float stove() {
        return read(STOVE, HandsOnConfig.stoveTime());
    }

    public static float kettle() {
        return read(KETTLE, HandsOnConfig.kettleTime());
    }

    private static float read(String key, float own) {
        // Read once into a local, so a concurrent clear between the null check and the lookup
        // cannot cause a null dereference.
        CompoundTag times = received;
        if (times == null) {
            return own;
        }
        // A time that was not sent is the usual time.
        return times.contains(key) ? times.getFloat(key) : 1;
    }
}

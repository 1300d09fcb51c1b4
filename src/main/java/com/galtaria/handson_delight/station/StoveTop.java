/*
 * Lets a stove block entity expose its grill and three parallel per-slot arrays: cook ticks, total
 * cook times and cooking flags.
 */
package com.galtaria.handson_delight.station;

/**
 * What a stove block entity exposes about its grill and per-slot cooking state.
 */
public interface StoveTop {

    Grill handson$grill();

    /** Per slot — cook ticks so far. */
    int[] handson$progress();

    /** Per slot — the total cook time. */
    int[] handson$times();

    /** Per slot — whether it is cooking now. */
    boolean[] handson$cookingNow();
}

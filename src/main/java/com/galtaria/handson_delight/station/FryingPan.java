/*
 * Lets station code reach a pan's Frying state, its Fire Aspect level and hooks into its own
 * cooking, through handson$-prefixed methods.
 */
package com.galtaria.handson_delight.station;

import net.minecraft.world.level.Level;

/**
 * A frying pan's added state and hooks.
 */
public interface FryingPan {
    Frying handson$frying();

    /** The pan's Fire Aspect level. */
    int handson$fireAspect();

    /** Cooks one item now. */
    void handson$cookOneNow(Level level);

    /** Sets Farmer's Delight's own cooking time. */
    void handson$farmersDelightsTime(int time);
}

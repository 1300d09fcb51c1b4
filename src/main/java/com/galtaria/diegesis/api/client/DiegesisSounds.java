/*
 * Declares the station interaction sound events, each named "station." plus an action in the
 * diegesis namespace. Each is built as a variable-range event, so how far it carries follows the
 * volume it is played at.
 */
package com.galtaria.diegesis.api.client;

import com.galtaria.diegesis.DiegesisMod;

import net.minecraft.sounds.SoundEvent;

/** The sounds of station interactions. */
public final class DiegesisSounds {

    public static final SoundEvent PICK_UP = event("station.pick_up");
    public static final SoundEvent PUT_DOWN = event("station.put_down");
    public static final SoundEvent GRAB = event("station.grab");
    public static final SoundEvent SET_DOWN = event("station.set_down");
    public static final SoundEvent TOGGLE = event("station.toggle");
    public static final SoundEvent BUTTON = event("station.button");
    public static final SoundEvent DETENT = event("station.detent");
    public static final SoundEvent POUR = event("station.pour");
    public static final SoundEvent SLOSH = event("station.slosh");
    public static final SoundEvent BUBBLE = event("station.bubble");
    public static final SoundEvent SPARK = event("station.spark");
    public static final SoundEvent STEAM = event("station.steam");

    private DiegesisSounds() {}

    private static SoundEvent event(String name) {
        // Only builds the event object from its id; this class performs no registration of its
        // own.
        return SoundEvent.createVariableRangeEvent(DiegesisMod.id(name));
    }
}

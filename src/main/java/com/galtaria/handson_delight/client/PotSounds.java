/*
 * Holds the cooking pot's sound events, each built once as a class constant from a mod-namespaced
 * id.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.handson_delight.HandsOnDelight;

import net.minecraft.sounds.SoundEvent;

/** The cooking pot's sound events. */
final class PotSounds {
    static final SoundEvent BODY = event("pot.body");
    static final SoundEvent STIR = event("pot.stir");
    static final SoundEvent PLOP = event("pot.plop");
    static final SoundEvent BURST = event("pot.burst");
    static final SoundEvent BLUB = event("pot.blub");
    static final SoundEvent SCOOP = event("pot.scoop");

    private PotSounds() {}

    /**
     * Variable-range events carry their audible distance from the volume they are played at, not a
     * fixed range.
     */
    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(HandsOnDelight.id(name));
    }
}

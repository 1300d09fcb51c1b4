/*
 * Plays short positional cues for widget gestures, each a fixed sound with its own volume and
 * pitch. All of them go through one method, which drops the sound when no level is loaded or when
 * the focus options turn sounds off.
 */
package com.galtaria.diegesis.impl.client.focus;

import com.galtaria.diegesis.api.client.DiegesisSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Sound cues for widget gestures, each played at a position in the world.
 *
 * Nothing plays unless the focus options enable sounds.
 */
public final class UiSounds {
    private UiSounds() {
    }

    static void pickUp(Vec3 at) {
        play(DiegesisSounds.PICK_UP, at, 0.5F, 1.1F);
    }

    public static void putDown(Vec3 at) {
        play(DiegesisSounds.PUT_DOWN, at, 0.5F, 0.95F);
    }

    static void grab(Vec3 at) {
        play(DiegesisSounds.GRAB, at, 0.5F, 1.3F);
    }

    static void setDown(Vec3 at) {
        play(DiegesisSounds.SET_DOWN, at, 0.5F, 1.4F);
    }

    /** A widget toggling, lower for off and brighter for on. */
    static void toggle(Vec3 at, boolean on) {
        // Toggling on plays at pitch 0.65 and toggling off at 0.55.
        play(DiegesisSounds.TOGGLE, at, 0.5F, on ? 0.65F : 0.55F);
    }

    /** A press or trigger. */
    static void button(Vec3 at) {
        play(DiegesisSounds.BUTTON, at, 0.5F, 0.9F);
    }

    /**
     * The clink of a detent. The pitch ramps with {@code position}, so a throw climbs on the way up
     * and falls on the way down.
     */
    static void detent(Vec3 at, float position) {
        // Pitch runs from 1.6 at position 0 to 1.9 at position 1.
        play(DiegesisSounds.DETENT, at, 0.4F, 1.6F + position * 0.3F);
    }

    /** Liquid pouring; louder with more flow and higher as the tank fills. */
    static void pour(Vec3 at, float flow, float fill) {
        // Flow 0 plays at volume 0.2 and flow 1 at 0.55; fill 0 gives pitch 0.95 and fill 1 gives
        // 1.5.
        play(DiegesisSounds.POUR, at, 0.2F + 0.35F * flow, 0.95F + 0.55F * fill);
    }

    private static void play(SoundEvent sound, Vec3 at, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        // The level check comes first because the level's random source seeds the sound instance
        // below.
        if (mc.level == null || !FocusController.get().options().sounds()) {
            return;
        }
        // Played under the block sound category, so the player's block volume setting scales these
        // cues.
        mc.getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.BLOCKS, volume, pitch,
                mc.level.getRandom(), at.x, at.y, at.z));
    }
}

/*
 * Plays a positioned block loop that eases its volume and pitch toward targets set by want,
 * polling the alive supplier every tick. It begins at an inaudible volume and fades in. Once alive
 * turns false or zero volume is wanted, it eases down and stops below the silent level.
 */
package com.galtaria.diegesis.impl.client.fx;

import java.util.function.BooleanSupplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A looping sound at a fixed position that glides toward a wanted volume and pitch every tick instead of cutting
 * on and off, and stops once it has faded out.
 */
public final class StationLoop extends AbstractTickableSoundInstance {

    /**
     * Each tick closes 12% of the remaining gap; volume going from 0 toward 1 reaches 0.12, then
     * 0.2256.
     */
    private static final float GLIDE = 0.12F;   // toward the wanted volume/pitch, per tick
    private static final float SILENT = 0.004F; // below this the loop is inaudible and the sound stops for real

    private final BooleanSupplier alive;
    /**
     * Starts at 0, so without a want call before the first tick, volume drops below SILENT at once
     * and the sound stops.
     */
    private float wantedVolume;
    private float wantedPitch;

    public StationLoop(SoundEvent sound, double x, double y, double z, float pitch, BooleanSupplier alive) {
        super(sound, SoundSource.BLOCKS, RandomSource.create());
        this.alive = alive;
        this.x = x;
        this.y = y;
        this.z = z;
        this.looping = true;
        this.delay = 0; // no pause between repeats
        this.volume = SILENT;
        this.pitch = pitch;
        this.wantedPitch = pitch;
    }

    /** Sets the volume and pitch the sound glides toward; a volume of zero fades it out and stops it. */
    public void want(float newVolume, float newPitch) {
        this.wantedVolume = newVolume;
        this.wantedPitch = newPitch;
    }

    @Override
    public boolean canStartSilent() {
        //the loop starts at an inaudible volume and fades in
        return true;
    }

    @Override
    public void tick() {
        // Overrides every later want call, so the loop cannot revive.
        if (!alive.getAsBoolean()) wantedVolume = 0f; //no longer alive: wind down, then stop
        volume += (wantedVolume - volume) * GLIDE;
        pitch += (wantedPitch - pitch) * GLIDE;
        // Requiring a zero target keeps a sound that is still fading in from stopping early.
        if (wantedVolume <= 0f && volume < SILENT) stop();
    }
}

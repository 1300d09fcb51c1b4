/*
 * Callback a client registers under an effect id, through DiegesisClient.registerEffect, to play
 * that effect for a station from its name and NBT arguments.
 */
package com.galtaria.diegesis.api.client;

import net.minecraft.nbt.CompoundTag;

/**
 * Plays a station's behavior-defined effect: {@code effect} names it and
 * {@code data} carries its arguments.
 */
@FunctionalInterface
public interface EffectHandler {
    void play(StationView station, String effect, CompoundTag data);
}

/*
 * Describes what to play for a cue. In data it takes one of three forms: a bare sound id, an
 * object with id, volume and pitch, or false for silence. CODEC tries FLAG, then ID, then OBJECT,
 * and flattens whichever one matches into a single record. Encoding picks the shortest form that
 * keeps the values. SILENT and of() are the values that the false and bare-id forms decode to.
 */
package com.galtaria.diegesis.api.scene.fx;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.ApiStatus;

/**
 * What to play: a sound id, an object with volume and pitch, or {@code false} for nothing.
 */
@ApiStatus.Experimental
public record SoundCue(Optional<ResourceLocation> sound, float volume, float pitch, boolean silent) {

    /** What {@code false} stands for. */
    public static final SoundCue SILENT = new SoundCue(Optional.empty(), 0, 1f, true);

    public static SoundCue of(ResourceLocation sound) {
        return new SoundCue(Optional.of(sound), 1f, 1f, false);
    }

    /**
     * Always builds a cue that is not silent. Because id is optional here, an object with no id
     * gives an empty sound while silent stays false.
     */
    private static final Codec<SoundCue> OBJECT = StrictCodecs.record(i -> i.group(
        StrictCodecs.optional(ResourceLocation.CODEC, "id").forGetter(SoundCue::sound),
        StrictCodecs.optional(Codec.floatRange(0, 4), "volume", 1f).forGetter(SoundCue::volume),
        StrictCodecs.optional(Codec.floatRange(0.1f, 4), "pitch", 1f).forGetter(SoundCue::pitch)
    ).apply(i, (sound, volume, pitch) -> new SoundCue(sound, volume, pitch, false)));

    /**
     * Decoding false gives SILENT, and decoding true is an error. Encoding always writes false,
     * and CODEC sends only silent cues here.
     */
    private static final Codec<SoundCue> FLAG = Codec.BOOL.comapFlatMap(
        muted -> muted
            ? DataResult.<SoundCue>error(() -> "A sound is a sound id, an object, or false for none; true means nothing")
            : DataResult.<SoundCue>success(SILENT),
        cue -> false
    );

    /**
     * Encoding through ID calls orElseThrow on the sound. CODEC routes a cue here only when its
     * sound is present.
     */
    private static final Codec<SoundCue> ID = ResourceLocation.CODEC.xmap(SoundCue::of, cue -> cue.sound.orElseThrow());

    // Encodes a silent cue as false, a plain sound as its id, and anything else as an object.
    public static final Codec<SoundCue> CODEC = Codec.either(FLAG, Codec.either(ID, OBJECT)).xmap(
        either -> either.map(silent -> silent, inner -> inner.map(sound -> sound, object -> object)),
        cue -> cue.silent
            ? Either.left(cue)
            : Either.right(cue.volume == 1 && cue.pitch == 1 && cue.sound.isPresent()
                ? Either.left(cue)
                : Either.<SoundCue, SoundCue>right(cue))
    );
}

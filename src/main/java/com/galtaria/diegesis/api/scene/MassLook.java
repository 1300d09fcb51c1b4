/*
 * Describes a surface material: a texture with a tint and traits for firmness, gloss, grain, UV
 * tile size, texel cell and relief. Values come either from CODEC, which checks ranges and fills
 * defaults, or from of() followed by chained copy methods that each change one field. Every path
 * goes through the compact constructor, which clamps the traits, so a built MassLook always holds
 * values within the codec's ranges. cellPixels() then resolves the cell size from the tile when no
 * cell is pinned.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import net.minecraft.resources.ResourceLocation;

/**
 * Material look: a texture with a tint and surface traits.
 */
public record MassLook(ResourceLocation texture,
                       int tint,
                       float firmness,
                       float gloss,
                       float grain,
                       float tile,
                       float cell,
                       float relief) {
    public static final float DEFAULT_FIRMNESS = 0.5F;
    public static final float DEFAULT_GLOSS = 0.3F;
    public static final float DEFAULT_GRAIN = 0.3F;
    /** Default UV tile, in pixels. */
    public static final float DEFAULT_TILE = 16.0F;

    /** "Derive from the tile". */
    public static final float TEXEL_CELL = 0.0F;
    public static final float DEFAULT_RELIEF = 0.0F;

    /**
     * Only the texture is required. The tint defaults to opaque white, the tile to 16 pixels, and
     * the cell to 0, which means derive it from the tile.
     */
    public static final Codec<MassLook> CODEC = StrictCodecs.record(instance -> instance
            .group(
                    ResourceLocation.CODEC.fieldOf("texture").forGetter(MassLook::texture),
                    StrictCodecs.optional(Visual.COLOR, "tint", 0xFFFFFFFF)
                            .forGetter(MassLook::tint),
                    StrictCodecs.optional(Codec.floatRange(0.0F, 1.0F), "firmness", DEFAULT_FIRMNESS)
                            .forGetter(MassLook::firmness),
                    StrictCodecs.optional(Codec.floatRange(0.0F, 1.0F), "gloss", DEFAULT_GLOSS)
                            .forGetter(MassLook::gloss),
                    StrictCodecs.optional(Codec.floatRange(0.0F, 1.0F), "grain", DEFAULT_GRAIN)
                            .forGetter(MassLook::grain),
                    StrictCodecs.optional(Codec.floatRange(1.0F, 256.0F), "tile", DEFAULT_TILE)
                            .forGetter(MassLook::tile),
                    StrictCodecs.optional(Codec.floatRange(0.0F, 16.0F), "cell", TEXEL_CELL)
                            .forGetter(MassLook::cell),
                    StrictCodecs.optional(Codec.floatRange(0.0F, 1.0F), "relief", DEFAULT_RELIEF)
                            .forGetter(MassLook::relief))
            .apply(instance, MassLook::new));

    /**
     * Clamping here covers the copy methods below too. For example, firm(1.5F) stores 1.0, and
     * tiled(0.5F) stores 1.
     */
    public MassLook {
        firmness = Math.max(0, Math.min(1, firmness));
        gloss = Math.max(0, Math.min(1, gloss));
        grain = Math.max(0, Math.min(1, grain));
        tile = Math.max(1, tile);
        cell = Math.max(0, Math.min(16, cell));
        relief = Math.max(0, Math.min(1, relief));
    }

    /** The texel cell in pixels; derived from the tile when unset. */
    public float cellPixels() {
        // A cell of 0 derives from the tile: tile 16 gives 1 pixel and tile 32 gives 2. A pinned
        // cell of 4 returns 4 whatever the tile.
        return cell > 0 ? cell : tile / 16.0F;
    }

    /** Default material over {@code texture}. */
    public static MassLook of(ResourceLocation texture) {
        // Uses the same values as the codec defaults.
        return new MassLook(texture, 0xFFFFFFFF, DEFAULT_FIRMNESS, DEFAULT_GLOSS, DEFAULT_GRAIN,
                DEFAULT_TILE, TEXEL_CELL, DEFAULT_RELIEF);
    }

    /** Same material, tinted {@code rgb} (alpha opaque). */
    public MassLook tinted(int rgb) {
        // ORing in 0xFF000000 always makes the top byte 0xFF, so any alpha bits in rgb have no
        // effect.
        return new MassLook(texture, 0xFF000000 | rgb, firmness, gloss, grain, tile, cell, relief);
    }

    /**
     * Each of these copies keeps every other field and changes one. The new value passes through
     * the constructor's clamp.
     */
    public MassLook firm(float value) {
        return new MassLook(texture, tint, value, gloss, grain, tile, cell, relief);
    }

    public MassLook glossy(float value) {
        return new MassLook(texture, tint, firmness, value, grain, tile, cell, relief);
    }

    public MassLook grainy(float value) {
        return new MassLook(texture, tint, firmness, gloss, value, tile, cell, relief);
    }

    /**
     * While the cell is 0, cellPixels() follows this new tile size.
     */
    public MassLook tiled(float pixels) {
        return new MassLook(texture, tint, firmness, gloss, grain, pixels, cell, relief);
    }

    /** Pin the texel cell, independent of {@link #tiled}. */
    public MassLook celled(float pixels) {
        // A cell above 0 overrides the tile-derived size in cellPixels(). Passing 0 returns to
        // deriving it.
        return new MassLook(texture, tint, firmness, gloss, grain, tile, pixels, relief);
    }

    /** Same material with the given relief. */
    public MassLook shaped(float amount) {
        return new MassLook(texture, tint, firmness, gloss, grain, tile, cell, amount);
    }
}

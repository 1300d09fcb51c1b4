/*
 * Immutable description of a piece floated on a liquid surface, as passed to NodeView.setFloating,
 * with sprite ids for the built-in bit pieces.
 */
package com.galtaria.diegesis.api.client;

import com.galtaria.diegesis.DiegesisMod;

import net.minecraft.resources.ResourceLocation;

/** A floating piece, named by its sprite. */
public record Floater(ResourceLocation sprite, int color, float size, boolean solid) {

    public Floater(ResourceLocation sprite, int color, float size) {
        // The three-argument form always sets solid to true.
        this(sprite, color, size, true);
    }

    /**
     * Sprite ids under block/bits in this mod's namespace, meant for the sprite component.
     */
    public static final ResourceLocation COIN = DiegesisMod.id("block/bits/coin");
    public static final ResourceLocation CHUNK = DiegesisMod.id("block/bits/chunk");
    public static final ResourceLocation NUGGET = DiegesisMod.id("block/bits/nugget");
    public static final ResourceLocation SHRED = DiegesisMod.id("block/bits/shred");
    public static final ResourceLocation LEAF = DiegesisMod.id("block/bits/leaf");
    public static final ResourceLocation DROP = DiegesisMod.id("block/bits/drop");
}

/*
 * Immutable value describing how a fluid's surface looks, registered per fluid through
 * DiegesisClient.registerLiquid. The factory and the "with" methods each return a new instance
 * that changes one property and copies the rest.
 */
package com.galtaria.diegesis.api.client;

import net.minecraft.resources.ResourceLocation;

/**
 * How a fluid reads as a surface.
 *
 * <p>{@code emissive} stops it taking scene lighting.
 *
 * @param viscosity how reluctant the surface is to flow, in {@code [0, 1]}.
 */
public record LiquidLook(int color, ResourceLocation sprite, boolean emissive, float viscosity) {

    public LiquidLook(int color, ResourceLocation sprite, boolean emissive) {
        // Viscosity defaults to 0, the least reluctant to flow.
        this(color, sprite, emissive, 0f);
    }

    /** The plain sprite a one-color liquid uses. */
    public static final ResourceLocation LIQUID_SPRITE = ResourceLocation.fromNamespaceAndPath("diegesis", "block/liquid");

    public static final ResourceLocation WATER_SPRITE = ResourceLocation.withDefaultNamespace("block/water_still");
    public static final ResourceLocation LAVA_SPRITE = ResourceLocation.withDefaultNamespace("block/lava_still");

    /** A lit surface of the given color on the plain liquid sprite. */
    public static LiquidLook of(int color) {
        // The plain sprite, lit, with viscosity 0.
        return new LiquidLook(color, LIQUID_SPRITE, false);
    }

    /** The same surface, emissive. */
    public LiquidLook glowing() {
        return new LiquidLook(color, sprite, true, viscosity);
    }

    /** The same look, more reluctant to flow — clamped to {@code [0, 1]}. */
    public LiquidLook thick(float viscosity) {
        // Clamps only here: thick(1.5f) stores 1 and thick(-0.2f) stores 0. The canonical
        // constructor stores any value it is given.
        return new LiquidLook(color, sprite, emissive, Math.max(0f, Math.min(1f, viscosity)));
    }
}

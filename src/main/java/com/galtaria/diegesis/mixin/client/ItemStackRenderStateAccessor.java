/*
 * Exposes two private fields of the item render state through generated accessors. The resolver
 * hooks and the item shapes use them to learn how many layers are active and to reach the layer
 * array.
 */
package com.galtaria.diegesis.mixin.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The layer array an item render state fills during the resolve, and how many layers are active.
 */
@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccessor {

    @Accessor("activeLayerCount")
    int diegesis$layerCount();

    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] diegesis$layers();
}

/*
 * Accessor for a cutting board's item layers, plus a hook to call after editing them.
 */
package com.galtaria.handson_delight.station;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** The cutting-board layers. */
public interface BoardLayers {
    NonNullList<ItemStack> handson$layers();

    /** Called after the layers change. */
    void handson$layersChanged();
}

// Stand-in for Miner's Delight's CupConversionDataMap: only what this project calls.
package com.sammy.minersdelight.content.data;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public final class CupConversionDataMap {
    private CupConversionDataMap() {
    }

    /** The cup form of a dish; no data maps are loaded here, so there is none. */
    public static Optional<ItemStack> getCupVariant(ItemStack dish) {
        return Optional.empty();
    }
}

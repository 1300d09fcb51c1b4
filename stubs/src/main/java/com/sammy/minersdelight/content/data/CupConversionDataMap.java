// Stand-in for Miner's Delight's CupConversionDataMap: only what this project calls.
package com.sammy.minersdelight.content.data;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The mod's item data map, dish to cup, loaded from the data packs with the server's data. */
public final class CupConversionDataMap {
    /** Its files: {@code data/<namespace>/data_maps/item/cup_conversion.json}, {@code {"values": {dish: {"id": cup}}}}. */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("minersdelight", "cup_conversion");

    private CupConversionDataMap() {
    }

    /** The cup form of a dish, as the data map gives it; none when it gives none. */
    public static Optional<ItemStack> getCupVariant(ItemStack dish) {
        JsonElement cup = BuiltInRegistries.ITEM.getData(ID, dish.getItem());
        return cup == null ? Optional.empty() : ItemStack.CODEC.parse(JsonOps.INSTANCE, cup).result();
    }
}

package com.galtaria.handson_delight.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** When a poured ingredient has run into a station, which is when the stations let its level rise. */
class KitchenMotionsTest {

    @Test
    void aBucketRunsLongerThanASmallerVessel() {
        float bucket = KitchenMotions.Pour.pouredBy(new ItemStack(Items.WATER_BUCKET));
        float bottle = KitchenMotions.Pour.pouredBy(new ItemStack(Items.POTION));
        assertTrue(bucket > bottle);
        // The hand comes over and tips first, so even a small vessel takes longer than its run.
        assertTrue(bottle > 0.55f);
    }
}

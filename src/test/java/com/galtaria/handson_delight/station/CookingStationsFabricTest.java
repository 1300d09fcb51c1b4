/*
 * Runs the shared cooking-station scenarios on Fabric and adds two smoke scenarios. Both smoke
 * scenarios reuse QuietWhileFocused with the block id swapped. The skillet variant leaves its pans
 * empty and counts effects one block lower, at the campfire. The stove variant lights each stove
 * and lays mutton on it before the client ticks.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.start.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import vectorwing.farmersdelight.common.block.AbstractStoveBlock;
import vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity;

@Tag("fabric")
class CookingStationsFabricTest extends CookingStationScenarios {
    @Override
    String loader() {
        // MixinHost.play receives this name, so every inherited scenario starts on Fabric.
        return "fabric";
    }

    @Test
    void theCampfireUnderAFocusedSkilletMakesNoSmokeWhileOneUnderAnUnfocusedSkilletDoes() {
        // Only smoke is expected: the other skillet's campfire makes five particles in five ticks,
        // and no sounds are expected for either skillet.
        played(SkilletSmoke.class, "in 5 ticks, the focused skillet: 0 particles, 0 sounds; the other: 5 particles, 0 sounds");
    }

    @Test
    void aFocusedLitStoveWithFoodMakesNoSmokeWhileAnUnfocusedOneDoes() {
        played(StoveSmoke.class, "in 5 ticks, the focused stove: 0 particles, 0 sounds; the other: 5 particles, 0 sounds");
    }

    /** Two skillets on lit campfires, one focused: the campfires' smoke. */
    public static final class SkilletSmoke extends QuietWhileFocused {
        public SkilletSmoke() {
            super("farmersdelight:skillet");
        }

        /**
         * Left empty on purpose: the base version puts a carrot into a KitchenPot, and a skillet
         * is not filled here, so only the campfires are left to produce effects.
         */
        @Override
        void cooking(Start start, BlockPos at) {
        }

        @Override
        BlockPos madeAt(BlockPos at) {
            // The campfire sits one block under each skillet: openOnCampfire places it for the
            // focused one, and accept places it for the other.
            return at.below();
        }
    }

    /** Two stoves, one focused, each lit on the server with mutton laid on it the station's way. */
    public static final class StoveSmoke extends QuietWhileFocused {
        public StoveSmoke() {
            super("farmersdelight:stove");
        }

        @Override
        void cooking(Start start, BlockPos at) {
            // Registered here because the shared litStoveForMutton step is not used, and the
            // mutton needs its campfire recipe to grill.
            start.recipes(List.of(campfire("mutton", Items.MUTTON, Items.COOKED_MUTTON)));
            // The stove is lit on the server with UPDATE_ALL, so the next tick's block update
            // carries the lit state to the client's stove.
            start.level().setBlock(at, start.level().getBlockState(at).setValue(AbstractStoveBlock.LIT, true), Block.UPDATE_ALL);
            StoveCooking.place((AbstractStoveBlockEntity) start.level().getBlockEntity(at), new ItemStack(Items.MUTTON), -1);
        }
    }
}
